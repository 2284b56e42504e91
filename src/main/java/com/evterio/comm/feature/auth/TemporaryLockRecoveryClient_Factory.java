/*
 * Builds TemporaryLockRecoveryClient instances from three providers: a SupabaseClient, a
 * SupabaseAuthManager and a LocalIdentityManager. create stores the providers, and each get call
 * reads one value from each and forwards them to newInstance, which calls the constructor.
 * AuthViewModel_Factory takes a provider of this client type, so this factory can feed that one.
 * The factory's only state is the three final provider fields.
 */
package com.evterio.comm.feature.auth;

import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class TemporaryLockRecoveryClient_Factory implements Factory<TemporaryLockRecoveryClient> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<LocalIdentityManager> identityProvider;

  public TemporaryLockRecoveryClient_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityManager> identityProvider) {
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
    this.identityProvider = identityProvider;
  }

  @Override
  public TemporaryLockRecoveryClient get() {
    // Providers are read in the order client, auth, identity, which must match the
    // TemporaryLockRecoveryClient constructor.
    return newInstance(clientProvider.get(), authProvider.get(), identityProvider.get());
  }

  public static TemporaryLockRecoveryClient_Factory create(
      Provider<SupabaseClient> clientProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityManager> identityProvider) {
    return new TemporaryLockRecoveryClient_Factory(clientProvider, authProvider, identityProvider);
  }

  /**
   * Static, so code already holding the three dependencies can build the client without a factory
   * instance.
   */
  public static TemporaryLockRecoveryClient newInstance(SupabaseClient client,
      SupabaseAuthManager auth, LocalIdentityManager identity) {
    return new TemporaryLockRecoveryClient(client, auth, identity);
  }
}
