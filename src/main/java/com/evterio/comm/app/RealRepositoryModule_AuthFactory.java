/*
 * Supplies an AuthRepository by taking a ProdAuthRepository from its provider and passing it
 * through RealRepositoryModule.INSTANCE.auth. The provider's get is called on every get here.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.repository.ProdAuthRepository;
import com.evterio.comm.domain.repository.AuthRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RealRepositoryModule_AuthFactory implements Factory<AuthRepository> {
  private final Provider<ProdAuthRepository> implProvider;

  public RealRepositoryModule_AuthFactory(Provider<ProdAuthRepository> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public AuthRepository get() {
    return auth(implProvider.get());
  }

  public static RealRepositoryModule_AuthFactory create(
      Provider<ProdAuthRepository> implProvider) {
    return new RealRepositoryModule_AuthFactory(implProvider);
  }

  /**
   * Both get and direct callers go through this method. A null returned by the module method
   * raises a NullPointerException, so no null ever leaves it.
   */
  public static AuthRepository auth(ProdAuthRepository impl) {
    return Preconditions.checkNotNullFromProvides(RealRepositoryModule.INSTANCE.auth(impl));
  }
}
