/*
 * Dagger factory for ProfileAvatarResolver, which needs an Android Context and a SupabaseClient.
 * create captures both providers, and each get resolves the context, then the client, and passes
 * them to newInstance, which calls the constructor. No resolver is kept here, so repeated get
 * calls build separate resolvers.
 */
package com.evterio.comm.core.profile;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class ProfileAvatarResolver_Factory implements Factory<ProfileAvatarResolver> {
  private final Provider<Context> contextProvider;

  private final Provider<SupabaseClient> clientProvider;

  public ProfileAvatarResolver_Factory(Provider<Context> contextProvider,
      Provider<SupabaseClient> clientProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public ProfileAvatarResolver get() {
    return newInstance(contextProvider.get(), clientProvider.get());
  }

  public static ProfileAvatarResolver_Factory create(Provider<Context> contextProvider,
      Provider<SupabaseClient> clientProvider) {
    return new ProfileAvatarResolver_Factory(contextProvider, clientProvider);
  }

  /**
   * Used by get, and open to callers holding resolved values. ProfileAvatarViewModel_Factory takes
   * its resolver through a provider instead of calling this.
   */
  public static ProfileAvatarResolver newInstance(Context context, SupabaseClient client) {
    return new ProfileAvatarResolver(context, client);
  }
}
