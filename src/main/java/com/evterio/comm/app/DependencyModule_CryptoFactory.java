/*
 * Dagger factory that binds the CryptoManager interface to whatever DependencyModule.crypto
 * returns for the concrete RealMessageCryptoManager, resolving that implementation from its
 * provider on each get.
 */
package com.evterio.comm.app;

import com.evterio.comm.core.security.RealMessageCryptoManager;
import com.evterio.comm.domain.repository.CryptoManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Supplies CryptoManager by passing the provider's RealMessageCryptoManager to
 * DependencyModule.crypto.
 */
public final class DependencyModule_CryptoFactory implements Factory<CryptoManager> {
  private final Provider<RealMessageCryptoManager> implProvider;

  public DependencyModule_CryptoFactory(Provider<RealMessageCryptoManager> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public CryptoManager get() {
    // Nothing is cached here; repeated calls yield the same instance only if the provider or the
    // module method reuses one.
    return crypto(implProvider.get());
  }

  public static DependencyModule_CryptoFactory create(
      Provider<RealMessageCryptoManager> implProvider) {
    return new DependencyModule_CryptoFactory(implProvider);
  }

  public static CryptoManager crypto(RealMessageCryptoManager impl) {
    return Preconditions.checkNotNullFromProvides(DependencyModule.INSTANCE.crypto(impl));
  }
}
