/*
 * Supplies GroupManagementRemote objects built from the Supabase client and the auth manager.
 * create stores both providers; get resolves them and delegates to newInstance, which alone calls
 * the constructor.
 */
package com.evterio.comm.data.remote;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class GroupManagementRemote_Factory implements Factory<GroupManagementRemote> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  public GroupManagementRemote_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider) {
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
  }

  @Override
  public GroupManagementRemote get() {
    // Resolves client, then auth, on every call, giving a new GroupManagementRemote each time.
    return newInstance(clientProvider.get(), authProvider.get());
  }

  public static GroupManagementRemote_Factory create(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider) {
    return new GroupManagementRemote_Factory(clientProvider, authProvider);
  }

  /**
   * Argument order matches the GroupManagementRemote constructor.
   */
  public static GroupManagementRemote newInstance(SupabaseClient client, SupabaseAuthManager auth) {
    return new GroupManagementRemote(client, auth);
  }
}
