/*
 * Creates GroupTripLinkAccountViewModel from one SupabaseAuthManager provider. The constructor and
 * create() only store the provider. Each get() resolves the auth manager and passes it to
 * newInstance(), which calls the view model constructor, so every call yields a new view model.
 */
package com.evterio.comm.feature.chat;

import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GroupTripLinkAccountViewModel_Factory implements Factory<GroupTripLinkAccountViewModel> {
  private final Provider<SupabaseAuthManager> authProvider;

  public GroupTripLinkAccountViewModel_Factory(Provider<SupabaseAuthManager> authProvider) {
    this.authProvider = authProvider;
  }

  @Override
  public GroupTripLinkAccountViewModel get() {
    return newInstance(authProvider.get());
  }

  public static GroupTripLinkAccountViewModel_Factory create(
      Provider<SupabaseAuthManager> authProvider) {
    return new GroupTripLinkAccountViewModel_Factory(authProvider);
  }

  /**
   * Usable directly by a caller that already holds an auth manager, with no provider involved.
   */
  public static GroupTripLinkAccountViewModel newInstance(SupabaseAuthManager auth) {
    return new GroupTripLinkAccountViewModel(auth);
  }
}
