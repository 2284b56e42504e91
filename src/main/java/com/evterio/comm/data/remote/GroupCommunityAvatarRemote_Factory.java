/*
 * Supplies GroupCommunityAvatarRemote objects from a Supabase client provider and an auth manager
 * provider. create captures the providers, get resolves both and hands them to newInstance, and
 * newInstance is the only place the constructor is called.
 */
package com.evterio.comm.data.remote;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class GroupCommunityAvatarRemote_Factory implements Factory<GroupCommunityAvatarRemote> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  public GroupCommunityAvatarRemote_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider) {
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
  }

  @Override
  public GroupCommunityAvatarRemote get() {
    // Both providers are resolved afresh each time, so every call builds a new
    // GroupCommunityAvatarRemote.
    return newInstance(clientProvider.get(), authProvider.get());
  }

  public static GroupCommunityAvatarRemote_Factory create(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider) {
    return new GroupCommunityAvatarRemote_Factory(clientProvider, authProvider);
  }

  /**
   * Lets callers that already hold both objects build the remote without providers.
   */
  public static GroupCommunityAvatarRemote newInstance(SupabaseClient client,
      SupabaseAuthManager auth) {
    return new GroupCommunityAvatarRemote(client, auth);
  }
}
