/*
 * Supplies EmergencyCheckInUseCase instances by resolving an EmergencyRepository from its provider
 * and passing it to the use case's constructor.
 */
package com.evterio.comm.domain.usecase;

import com.evterio.comm.domain.repository.EmergencyRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EmergencyCheckInUseCase_Factory implements Factory<EmergencyCheckInUseCase> {
  private final Provider<EmergencyRepository> repositoryProvider;

  public EmergencyCheckInUseCase_Factory(Provider<EmergencyRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public EmergencyCheckInUseCase get() {
    // The repository is resolved here, not in the constructor, so the provider is not touched
    // until a use case is actually requested.
    return newInstance(repositoryProvider.get());
  }

  public static EmergencyCheckInUseCase_Factory create(
      Provider<EmergencyRepository> repositoryProvider) {
    return new EmergencyCheckInUseCase_Factory(repositoryProvider);
  }

  public static EmergencyCheckInUseCase newInstance(EmergencyRepository repository) {
    return new EmergencyCheckInUseCase(repository);
  }
}
