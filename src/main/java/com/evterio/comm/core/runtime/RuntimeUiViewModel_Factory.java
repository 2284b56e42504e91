/*
 * Supplies RuntimeUiViewModel by asking its one provider for a LiveRuntimeManager on each get and
 * passing it to the view model's constructor, so every call yields a new view model.
 */
package com.evterio.comm.core.runtime;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RuntimeUiViewModel_Factory implements Factory<RuntimeUiViewModel> {
  private final Provider<LiveRuntimeManager> runtimeProvider;

  public RuntimeUiViewModel_Factory(Provider<LiveRuntimeManager> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public RuntimeUiViewModel get() {
    return newInstance(runtimeProvider.get());
  }

  public static RuntimeUiViewModel_Factory create(Provider<LiveRuntimeManager> runtimeProvider) {
    return new RuntimeUiViewModel_Factory(runtimeProvider);
  }

  public static RuntimeUiViewModel newInstance(LiveRuntimeManager runtime) {
    return new RuntimeUiViewModel(runtime);
  }
}
