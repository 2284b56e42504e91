/*
 * get() pulls a SupabaseDeviceRemoteDataSource from the provider and routes it through the module
 * object's deviceRemote, which must return non-null or the call throws.
 */
package com.evterio.comm.data.remote;

import com.evterio.comm.domain.repository.DeviceRemoteDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Provides SupabaseDeviceRemoteDataSource as a DeviceRemoteDataSource by routing it through
 * SupabaseModule.deviceRemote.
 */
public final class SupabaseModule_DeviceRemoteFactory implements Factory<DeviceRemoteDataSource> {
  private final Provider<SupabaseDeviceRemoteDataSource> implProvider;

  /**
   * Stores the provider only; the device data source is not obtained at construction.
   */
  public SupabaseModule_DeviceRemoteFactory(Provider<SupabaseDeviceRemoteDataSource> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public DeviceRemoteDataSource get() {
    return deviceRemote(implProvider.get());
  }

  public static SupabaseModule_DeviceRemoteFactory create(
      Provider<SupabaseDeviceRemoteDataSource> implProvider) {
    return new SupabaseModule_DeviceRemoteFactory(implProvider);
  }

  public static DeviceRemoteDataSource deviceRemote(SupabaseDeviceRemoteDataSource impl) {
    // The null check means a module method returning null fails at injection time, not later at a
    // call site.
    return Preconditions.checkNotNullFromProvides(SupabaseModule.INSTANCE.deviceRemote(impl));
  }
}
