/*
 * Supplies a DeviceManagementRepository by fetching a SupabaseDeviceManagementRepository from its
 * provider and handing it to RealRepositoryModule.INSTANCE.deviceManagement. Each get fetches the
 * implementation again.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.repository.SupabaseDeviceManagementRepository;
import com.evterio.comm.domain.repository.DeviceManagementRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RealRepositoryModule_DeviceManagementFactory implements Factory<DeviceManagementRepository> {
  private final Provider<SupabaseDeviceManagementRepository> implProvider;

  public RealRepositoryModule_DeviceManagementFactory(
      Provider<SupabaseDeviceManagementRepository> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public DeviceManagementRepository get() {
    return deviceManagement(implProvider.get());
  }

  public static RealRepositoryModule_DeviceManagementFactory create(
      Provider<SupabaseDeviceManagementRepository> implProvider) {
    return new RealRepositoryModule_DeviceManagementFactory(implProvider);
  }

  /**
   * Does the conversion for get and can be called directly with an implementation already in hand.
   * The module's result must be non-null or a NullPointerException is thrown.
   */
  public static DeviceManagementRepository deviceManagement(SupabaseDeviceManagementRepository impl) {
    return Preconditions.checkNotNullFromProvides(RealRepositoryModule.INSTANCE.deviceManagement(impl));
  }
}
