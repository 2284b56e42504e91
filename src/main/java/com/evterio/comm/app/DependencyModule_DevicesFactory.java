/*
 * Dagger factory for DeviceDao; the constructor stores the database provider, and each get
 * resolves a database and runs it through the static devices helper.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.local.dao.DeviceDao;
import com.evterio.comm.data.local.database.InRangeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Supplies DeviceDao by passing the provider's InRangeDatabase to DependencyModule.devices.
 */
public final class DependencyModule_DevicesFactory implements Factory<DeviceDao> {
  private final Provider<InRangeDatabase> dbProvider;

  public DependencyModule_DevicesFactory(Provider<InRangeDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public DeviceDao get() {
    return devices(dbProvider.get());
  }

  public static DependencyModule_DevicesFactory create(Provider<InRangeDatabase> dbProvider) {
    return new DependencyModule_DevicesFactory(dbProvider);
  }

  public static DeviceDao devices(InRangeDatabase db) {
    // Wraps DependencyModule.devices so a null DAO raises an exception at injection time rather
    // than later at first use.
    return Preconditions.checkNotNullFromProvides(DependencyModule.INSTANCE.devices(db));
  }
}
