/*
 * Builds a RoamTripInvitesRepository for Dagger from a Supabase client and an auth manager. get()
 * resolves both providers on each call and passes them to newInstance. create() only wraps the
 * providers.
 */
package com.evterio.comm.feature.chat;

import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class RoamTripInvitesRepository_Factory implements Factory<RoamTripInvitesRepository> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  public RoamTripInvitesRepository_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider) {
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
  }

  @Override
  public RoamTripInvitesRepository get() {
    // Every call resolves the client, then the auth manager, and constructs a new repository.
    // Reuse has to come from scoping applied around this factory.
    return newInstance(clientProvider.get(), authProvider.get());
  }

  public static RoamTripInvitesRepository_Factory create(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider) {
    return new RoamTripInvitesRepository_Factory(clientProvider, authProvider);
  }

  /**
   * Static path to the constructor, so the repository can be built without any providers.
   */
  public static RoamTripInvitesRepository newInstance(SupabaseClient client,
      SupabaseAuthManager auth) {
    return new RoamTripInvitesRepository(client, auth);
  }
}
