/*
 * Builds CommsCallIdentityProvider instances for Dagger from a SupabaseAuthManager and a
 * LocalIdentityManager. create stores the two providers in a new factory. get resolves both and
 * passes them to newInstance, which invokes the constructor with the auth manager first and the
 * local identity manager second.
 */
package com.evterio.comm.calls.integration;

import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CommsCallIdentityProvider_Factory implements Factory<CommsCallIdentityProvider> {
  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<LocalIdentityManager> localIdentityManagerProvider;

  public CommsCallIdentityProvider_Factory(Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityManager> localIdentityManagerProvider) {
    this.authProvider = authProvider;
    this.localIdentityManagerProvider = localIdentityManagerProvider;
  }

  @Override
  public CommsCallIdentityProvider get() {
    return newInstance(authProvider.get(), localIdentityManagerProvider.get());
  }

  public static CommsCallIdentityProvider_Factory create(Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityManager> localIdentityManagerProvider) {
    return new CommsCallIdentityProvider_Factory(authProvider, localIdentityManagerProvider);
  }

  public static CommsCallIdentityProvider newInstance(SupabaseAuthManager auth,
      LocalIdentityManager localIdentityManager) {
    // newInstance is static, so the object can be built from dependencies that are already
    // resolved, without going through providers. Nothing here checks either argument before the
    // constructor runs.
    return new CommsCallIdentityProvider(auth, localIdentityManager);
  }
}
