/*
 * Dagger factory for PresenceManager, which depends on a SupabaseClient and the app's
 * SupabaseAuthManager. create captures both providers, and every get resolves the client, then
 * auth, and passes them to newInstance, which calls the constructor. Nothing is cached, so whether
 * presence managers are shared depends on the providers' scopes.
 */
package com.evterio.comm.core.presence;

import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class PresenceManager_Factory implements Factory<PresenceManager> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  public PresenceManager_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider) {
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
  }

  /**
   * If either provider throws, the exception leaves get and no PresenceManager is built.
   */
  @Override
  public PresenceManager get() {
    return newInstance(clientProvider.get(), authProvider.get());
  }

  public static PresenceManager_Factory create(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider) {
    return new PresenceManager_Factory(clientProvider, authProvider);
  }

  public static PresenceManager newInstance(SupabaseClient client, SupabaseAuthManager auth) {
    return new PresenceManager(client, auth);
  }
}
