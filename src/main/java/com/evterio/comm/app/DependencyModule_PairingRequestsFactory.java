/*
 * Dagger factory for PairingRequestDao; it stores a database provider and, on each get, resolves
 * the database and hands it to the static pairingRequests method.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.local.dao.PairingRequestDao;
import com.evterio.comm.data.local.database.InRangeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Supplies PairingRequestDao by passing the provider's InRangeDatabase to
 * DependencyModule.pairingRequests.
 */
public final class DependencyModule_PairingRequestsFactory implements Factory<PairingRequestDao> {
  private final Provider<InRangeDatabase> dbProvider;

  public DependencyModule_PairingRequestsFactory(Provider<InRangeDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public PairingRequestDao get() {
    return pairingRequests(dbProvider.get());
  }

  public static DependencyModule_PairingRequestsFactory create(
      Provider<InRangeDatabase> dbProvider) {
    return new DependencyModule_PairingRequestsFactory(dbProvider);
  }

  public static PairingRequestDao pairingRequests(InRangeDatabase db) {
    // Delegates to DependencyModule.pairingRequests and throws if that returns null, so the same
    // non-null rule holds whether the DAO is obtained through get or by calling this method
    // directly.
    return Preconditions.checkNotNullFromProvides(DependencyModule.INSTANCE.pairingRequests(db));
  }
}
