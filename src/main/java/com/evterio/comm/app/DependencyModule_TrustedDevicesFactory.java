/*
 * Supplies TrustedDeviceDao by taking an InRangeDatabase from the provider and asking
 * DependencyModule.INSTANCE.trustedDevices for the DAO. Each get() call fetches the database from
 * the provider first.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.local.dao.TrustedDeviceDao;
import com.evterio.comm.data.local.database.InRangeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DependencyModule_TrustedDevicesFactory implements Factory<TrustedDeviceDao> {
  private final Provider<InRangeDatabase> dbProvider;

  public DependencyModule_TrustedDevicesFactory(Provider<InRangeDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public TrustedDeviceDao get() {
    return trustedDevices(dbProvider.get());
  }

  public static DependencyModule_TrustedDevicesFactory create(
      Provider<InRangeDatabase> dbProvider) {
    return new DependencyModule_TrustedDevicesFactory(dbProvider);
  }

  public static TrustedDeviceDao trustedDevices(InRangeDatabase db) {
    // Rejects a null DAO from the module with a NullPointerException, so dependents never receive
    // null.
    return Preconditions.checkNotNullFromProvides(DependencyModule.INSTANCE.trustedDevices(db));
  }
}
