/*
 * Builds the IdentityPairingRemoteDataSource binding on demand: the stored provider yields
 * SupabaseIdentityPairingDataSource, and identityPairing runs it through the module object and
 * throws on a null result.
 */
package com.evterio.comm.data.remote;

import com.evterio.comm.domain.repository.IdentityPairingRemoteDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Provides SupabaseIdentityPairingDataSource as a IdentityPairingRemoteDataSource by routing it
 * through SupabaseModule.identityPairing.
 */
public final class SupabaseModule_IdentityPairingFactory implements Factory<IdentityPairingRemoteDataSource> {
  /**
   * Kept as a provider so resolution is deferred to each get() call.
   */
  private final Provider<SupabaseIdentityPairingDataSource> implProvider;

  public SupabaseModule_IdentityPairingFactory(
      Provider<SupabaseIdentityPairingDataSource> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public IdentityPairingRemoteDataSource get() {
    // Each call resolves the provider afresh; whether that yields a new object depends on the
    // implementation's own binding.
    return identityPairing(implProvider.get());
  }

  public static SupabaseModule_IdentityPairingFactory create(
      Provider<SupabaseIdentityPairingDataSource> implProvider) {
    return new SupabaseModule_IdentityPairingFactory(implProvider);
  }

  public static IdentityPairingRemoteDataSource identityPairing(SupabaseIdentityPairingDataSource impl) {
    return Preconditions.checkNotNullFromProvides(SupabaseModule.INSTANCE.identityPairing(impl));
  }
}
