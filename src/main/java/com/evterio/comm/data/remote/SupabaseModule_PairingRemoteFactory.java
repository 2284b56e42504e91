/*
 * get() fetches a SupabasePairingRemoteDataSource from implProvider and passes it to
 * pairingRemote, which asks the module object for the PairingRemoteDataSource and throws if it
 * gets null.
 */
package com.evterio.comm.data.remote;

import com.evterio.comm.domain.repository.PairingRemoteDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Provides SupabasePairingRemoteDataSource as a PairingRemoteDataSource by routing it through
 * SupabaseModule.pairingRemote.
 */
public final class SupabaseModule_PairingRemoteFactory implements Factory<PairingRemoteDataSource> {
  private final Provider<SupabasePairingRemoteDataSource> implProvider;

  /**
   * Holds the provider without resolving it, so construction obtains nothing.
   */
  public SupabaseModule_PairingRemoteFactory(
      Provider<SupabasePairingRemoteDataSource> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public PairingRemoteDataSource get() {
    return pairingRemote(implProvider.get());
  }

  public static SupabaseModule_PairingRemoteFactory create(
      Provider<SupabasePairingRemoteDataSource> implProvider) {
    return new SupabaseModule_PairingRemoteFactory(implProvider);
  }

  /**
   * Also callable directly with a ready implementation; it applies the same module call and null
   * check as get().
   */
  public static PairingRemoteDataSource pairingRemote(SupabasePairingRemoteDataSource impl) {
    return Preconditions.checkNotNullFromProvides(SupabaseModule.INSTANCE.pairingRemote(impl));
  }
}
