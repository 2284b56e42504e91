/*
 * Dagger factory for ProfilePhotoStore, which takes an Android Context, a SupabaseClient and the
 * SupabaseAuthManager. create stores the three providers. Each get resolves them in constructor
 * order and passes them to newInstance, which calls the constructor directly. No store is cached,
 * so whether callers share one depends on how the providers are scoped.
 */
package com.evterio.comm.core.profile;

import android.content.Context;

import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class ProfilePhotoStore_Factory implements Factory<ProfilePhotoStore> {
  private final Provider<Context> contextProvider;

  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  public ProfilePhotoStore_Factory(Provider<Context> contextProvider,
      Provider<SupabaseClient> clientProvider, Provider<SupabaseAuthManager> authProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
  }

  /**
   * A failure in any of the three providers propagates out of get before the constructor runs, so
   * no partly wired store is returned.
   */
  @Override
  public ProfilePhotoStore get() {
    return newInstance(contextProvider.get(), clientProvider.get(), authProvider.get());
  }

  public static ProfilePhotoStore_Factory create(Provider<Context> contextProvider,
      Provider<SupabaseClient> clientProvider, Provider<SupabaseAuthManager> authProvider) {
    return new ProfilePhotoStore_Factory(contextProvider, clientProvider, authProvider);
  }

  public static ProfilePhotoStore newInstance(Context context, SupabaseClient client,
      SupabaseAuthManager auth) {
    return new ProfilePhotoStore(context, client, auth);
  }
}
