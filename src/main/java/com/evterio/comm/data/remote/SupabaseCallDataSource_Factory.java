/*
 * Supplies SupabaseCallDataSource objects built from the Supabase client and the auth manager.
 * create stores the two providers; get resolves them and delegates to newInstance, which alone
 * calls the constructor.
 */
package com.evterio.comm.data.remote;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class SupabaseCallDataSource_Factory implements Factory<SupabaseCallDataSource> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  public SupabaseCallDataSource_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider) {
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
  }

  @Override
  public SupabaseCallDataSource get() {
    // Each call resolves both providers again and returns a new SupabaseCallDataSource.
    return newInstance(clientProvider.get(), authProvider.get());
  }

  public static SupabaseCallDataSource_Factory create(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider) {
    return new SupabaseCallDataSource_Factory(clientProvider, authProvider);
  }

  /**
   * Builds the data source straight from objects the caller already holds.
   */
  public static SupabaseCallDataSource newInstance(SupabaseClient client, SupabaseAuthManager auth) {
    return new SupabaseCallDataSource(client, auth);
  }
}
