/*
 * Supplies a DeviceRepository by fetching a ProdDeviceRepository and routing it through
 * RealRepositoryModule.INSTANCE.devices. The factory stores only the provider and keeps no result
 * between calls.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.repository.ProdDeviceRepository;
import com.evterio.comm.domain.repository.DeviceRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RealRepositoryModule_DevicesFactory implements Factory<DeviceRepository> {
  private final Provider<ProdDeviceRepository> implProvider;

  public RealRepositoryModule_DevicesFactory(Provider<ProdDeviceRepository> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public DeviceRepository get() {
    return devices(implProvider.get());
  }

  public static RealRepositoryModule_DevicesFactory create(
      Provider<ProdDeviceRepository> implProvider) {
    return new RealRepositoryModule_DevicesFactory(implProvider);
  }

  /**
   * Called by get on each request. The module's return value is null-checked, and a null result
   * becomes a NullPointerException.
   */
  public static DeviceRepository devices(ProdDeviceRepository impl) {
    return Preconditions.checkNotNullFromProvides(RealRepositoryModule.INSTANCE.devices(impl));
  }
}
