/*
 * Yields ProfileRemoteDataSource by resolving the Supabase profile implementation from its
 * provider and handing it to the module object's profileRemote, rejecting a null result.
 */
package com.evterio.comm.data.remote;

import com.evterio.comm.domain.repository.ProfileRemoteDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Provides SupabaseProfileRemoteDataSource as a ProfileRemoteDataSource by routing it through
 * SupabaseModule.profileRemote.
 */
public final class SupabaseModule_ProfileRemoteFactory implements Factory<ProfileRemoteDataSource> {
  private final Provider<SupabaseProfileRemoteDataSource> implProvider;

  public SupabaseModule_ProfileRemoteFactory(
      Provider<SupabaseProfileRemoteDataSource> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public ProfileRemoteDataSource get() {
    // Resolution happens per call, so the implementation's binding scope decides whether instances
    // are shared.
    return profileRemote(implProvider.get());
  }

  public static SupabaseModule_ProfileRemoteFactory create(
      Provider<SupabaseProfileRemoteDataSource> implProvider) {
    return new SupabaseModule_ProfileRemoteFactory(implProvider);
  }

  public static ProfileRemoteDataSource profileRemote(SupabaseProfileRemoteDataSource impl) {
    // checkNotNullFromProvides throws instead of returning null when the module method gives null.
    return Preconditions.checkNotNullFromProvides(SupabaseModule.INSTANCE.profileRemote(impl));
  }
}
