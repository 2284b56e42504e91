/*
 * Produces HistoryLinkViewModel from a HistoryLinkRemote provider. create stores the provider, and
 * each get call fetches a remote from it and passes it to newInstance, which builds a new view
 * model.
 */
package com.evterio.comm.feature.settings;

import com.evterio.comm.data.remote.HistoryLinkRemote;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HistoryLinkViewModel_Factory implements Factory<HistoryLinkViewModel> {
  private final Provider<HistoryLinkRemote> remoteProvider;

  public HistoryLinkViewModel_Factory(Provider<HistoryLinkRemote> remoteProvider) {
    this.remoteProvider = remoteProvider;
  }

  @Override
  public HistoryLinkViewModel get() {
    return newInstance(remoteProvider.get());
  }

  public static HistoryLinkViewModel_Factory create(Provider<HistoryLinkRemote> remoteProvider) {
    return new HistoryLinkViewModel_Factory(remoteProvider);
  }

  /**
   * Builds the view model directly from an already obtained remote.
   */
  public static HistoryLinkViewModel newInstance(HistoryLinkRemote remote) {
    return new HistoryLinkViewModel(remote);
  }
}
