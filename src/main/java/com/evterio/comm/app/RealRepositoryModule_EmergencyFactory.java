/*
 * Supplies an EmergencyRepository by taking a ProdEmergencyRepository from its provider and
 * passing it to RealRepositoryModule.INSTANCE.emergency. Every get repeats both steps, with no
 * caching here.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.repository.ProdEmergencyRepository;
import com.evterio.comm.domain.repository.EmergencyRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RealRepositoryModule_EmergencyFactory implements Factory<EmergencyRepository> {
  private final Provider<ProdEmergencyRepository> implProvider;

  public RealRepositoryModule_EmergencyFactory(Provider<ProdEmergencyRepository> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public EmergencyRepository get() {
    return emergency(implProvider.get());
  }

  public static RealRepositoryModule_EmergencyFactory create(
      Provider<ProdEmergencyRepository> implProvider) {
    return new RealRepositoryModule_EmergencyFactory(implProvider);
  }

  /**
   * Reachable without a factory instance. It hands the given implementation to the module and
   * throws a NullPointerException if the module returns null.
   */
  public static EmergencyRepository emergency(ProdEmergencyRepository impl) {
    return Preconditions.checkNotNullFromProvides(RealRepositoryModule.INSTANCE.emergency(impl));
  }
}
