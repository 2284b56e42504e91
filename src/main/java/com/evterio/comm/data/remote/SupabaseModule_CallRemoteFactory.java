/*
 * get() takes a SupabaseCallDataSource from the stored provider and hands it to the static
 * callRemote, which calls the module's provides method and checks its result for null.
 */
package com.evterio.comm.data.remote;

import com.evterio.comm.domain.repository.CallRemoteDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Provides SupabaseCallDataSource as a CallRemoteDataSource by routing it through
 * SupabaseModule.callRemote.
 */
public final class SupabaseModule_CallRemoteFactory implements Factory<CallRemoteDataSource> {
  /**
   * Held unresolved, so the implementation is only obtained when get() runs.
   */
  private final Provider<SupabaseCallDataSource> implProvider;

  public SupabaseModule_CallRemoteFactory(Provider<SupabaseCallDataSource> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public CallRemoteDataSource get() {
    return callRemote(implProvider.get());
  }

  public static SupabaseModule_CallRemoteFactory create(
      Provider<SupabaseCallDataSource> implProvider) {
    return new SupabaseModule_CallRemoteFactory(implProvider);
  }

  public static CallRemoteDataSource callRemote(SupabaseCallDataSource impl) {
    // A null from the module method ends in an exception here instead of an injected null.
    return Preconditions.checkNotNullFromProvides(SupabaseModule.INSTANCE.callRemote(impl));
  }
}
