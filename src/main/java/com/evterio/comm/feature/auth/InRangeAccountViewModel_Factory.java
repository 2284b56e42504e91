/*
 * Builds InRangeAccountViewModel instances from a single SupabaseAuthManager provider. create
 * stores the provider, and each get call reads one manager from it and passes it to newInstance,
 * which calls the view model's constructor.
 */
package com.evterio.comm.feature.auth;

import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class InRangeAccountViewModel_Factory implements Factory<InRangeAccountViewModel> {
  private final Provider<SupabaseAuthManager> authProvider;

  public InRangeAccountViewModel_Factory(Provider<SupabaseAuthManager> authProvider) {
    this.authProvider = authProvider;
  }

  @Override
  public InRangeAccountViewModel get() {
    return newInstance(authProvider.get());
  }

  public static InRangeAccountViewModel_Factory create(Provider<SupabaseAuthManager> authProvider) {
    return new InRangeAccountViewModel_Factory(authProvider);
  }

  /**
   * Static, so a caller holding a manager can build the view model without a factory.
   */
  public static InRangeAccountViewModel newInstance(SupabaseAuthManager auth) {
    return new InRangeAccountViewModel(auth);
  }
}
