/*
 * Supplies CommunityManagementRemote objects built from two providers, the Supabase client and the
 * auth manager. create stores the providers; get resolves them and passes the results to
 * newInstance, which is the single call to the constructor.
 */
package com.evterio.comm.data.remote;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class CommunityManagementRemote_Factory implements Factory<CommunityManagementRemote> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  public CommunityManagementRemote_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider) {
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
  }

  @Override
  public CommunityManagementRemote get() {
    // Client is resolved before auth on each call, and each call returns a new
    // CommunityManagementRemote.
    return newInstance(clientProvider.get(), authProvider.get());
  }

  public static CommunityManagementRemote_Factory create(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider) {
    return new CommunityManagementRemote_Factory(clientProvider, authProvider);
  }

  /**
   * Parameters follow constructor order; the two types differ, so a swap fails to compile.
   */
  public static CommunityManagementRemote newInstance(SupabaseClient client,
      SupabaseAuthManager auth) {
    return new CommunityManagementRemote(client, auth);
  }
}
