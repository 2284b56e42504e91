/*
 * Dagger factory for EmergencyCheckInDao, following the same pattern as the other DAO factories:
 * store a database provider, resolve it on get, and delegate to a static helper.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.local.dao.EmergencyCheckInDao;
import com.evterio.comm.data.local.database.InRangeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Supplies EmergencyCheckInDao by passing the provider's InRangeDatabase to
 * DependencyModule.emergency.
 */
public final class DependencyModule_EmergencyFactory implements Factory<EmergencyCheckInDao> {
  private final Provider<InRangeDatabase> dbProvider;

  public DependencyModule_EmergencyFactory(Provider<InRangeDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public EmergencyCheckInDao get() {
    return emergency(dbProvider.get());
  }

  public static DependencyModule_EmergencyFactory create(Provider<InRangeDatabase> dbProvider) {
    return new DependencyModule_EmergencyFactory(dbProvider);
  }

  public static EmergencyCheckInDao emergency(InRangeDatabase db) {
    // The static helper lets component code obtain the DAO from a database directly, with the same
    // null check that get applies.
    return Preconditions.checkNotNullFromProvides(DependencyModule.INSTANCE.emergency(db));
  }
}
