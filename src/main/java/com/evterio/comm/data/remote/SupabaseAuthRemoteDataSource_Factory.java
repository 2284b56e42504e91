/*
 * Supplies SupabaseAuthRemoteDataSource objects, each wrapping the SupabaseAuthManager the
 * provider returns when get runs.
 */
package com.evterio.comm.data.remote;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SupabaseAuthRemoteDataSource_Factory implements Factory<SupabaseAuthRemoteDataSource> {
  private final Provider<SupabaseAuthManager> managerProvider;

  public SupabaseAuthRemoteDataSource_Factory(Provider<SupabaseAuthManager> managerProvider) {
    this.managerProvider = managerProvider;
  }

  @Override
  public SupabaseAuthRemoteDataSource get() {
    // Resolves the manager provider on every call and builds a new data source.
    return newInstance(managerProvider.get());
  }

  public static SupabaseAuthRemoteDataSource_Factory create(
      Provider<SupabaseAuthManager> managerProvider) {
    return new SupabaseAuthRemoteDataSource_Factory(managerProvider);
  }

  /**
   * Lets code that already holds a manager construct the data source without a provider.
   */
  public static SupabaseAuthRemoteDataSource newInstance(SupabaseAuthManager manager) {
    return new SupabaseAuthRemoteDataSource(manager);
  }
}
