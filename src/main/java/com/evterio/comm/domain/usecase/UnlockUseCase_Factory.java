/*
 * Supplies UnlockUseCase instances, each built around an AuthRepository resolved from the stored
 * provider when get is called.
 */
package com.evterio.comm.domain.usecase;

import com.evterio.comm.domain.repository.AuthRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class UnlockUseCase_Factory implements Factory<UnlockUseCase> {
  private final Provider<AuthRepository> repositoryProvider;

  public UnlockUseCase_Factory(Provider<AuthRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public UnlockUseCase get() {
    return newInstance(repositoryProvider.get());
  }

  public static UnlockUseCase_Factory create(Provider<AuthRepository> repositoryProvider) {
    return new UnlockUseCase_Factory(repositoryProvider);
  }

  /**
   * Lets a caller that already holds an AuthRepository skip the provider and construct the use
   * case directly.
   */
  public static UnlockUseCase newInstance(AuthRepository repository) {
    return new UnlockUseCase(repository);
  }
}
