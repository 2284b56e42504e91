/*
 * Adapts a provider of SupabaseAuthRemoteDataSource into the AuthRemoteDataSource binding: get()
 * resolves the implementation, then the static authRemote passes it to the module object and
 * rejects a null result.
 */
package com.evterio.comm.data.remote;

import com.evterio.comm.domain.repository.AuthRemoteDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Provides SupabaseAuthRemoteDataSource as a AuthRemoteDataSource by routing it through
 * SupabaseModule.authRemote.
 */
public final class SupabaseModule_AuthRemoteFactory implements Factory<AuthRemoteDataSource> {
  private final Provider<SupabaseAuthRemoteDataSource> implProvider;

  public SupabaseModule_AuthRemoteFactory(Provider<SupabaseAuthRemoteDataSource> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public AuthRemoteDataSource get() {
    // The provider is queried on every get(), so its own binding scope decides whether one
    // instance is shared.
    return authRemote(implProvider.get());
  }

  public static SupabaseModule_AuthRemoteFactory create(
      Provider<SupabaseAuthRemoteDataSource> implProvider) {
    return new SupabaseModule_AuthRemoteFactory(implProvider);
  }

  public static AuthRemoteDataSource authRemote(SupabaseAuthRemoteDataSource impl) {
    // checkNotNullFromProvides throws rather than hand back null.
    return Preconditions.checkNotNullFromProvides(SupabaseModule.INSTANCE.authRemote(impl));
  }
}
