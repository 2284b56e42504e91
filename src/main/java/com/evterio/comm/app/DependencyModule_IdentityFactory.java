/*
 * Dagger factory for LocalIdentityDao; it holds no state beyond the database provider, so
 * instances returned by create are interchangeable.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.local.dao.LocalIdentityDao;
import com.evterio.comm.data.local.database.InRangeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Supplies LocalIdentityDao by passing the provider's InRangeDatabase to
 * DependencyModule.identity.
 */
public final class DependencyModule_IdentityFactory implements Factory<LocalIdentityDao> {
  private final Provider<InRangeDatabase> dbProvider;

  public DependencyModule_IdentityFactory(Provider<InRangeDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public LocalIdentityDao get() {
    // The database is fetched at call time, not at construction, so building this factory does not
    // call the provider at all.
    return identity(dbProvider.get());
  }

  public static DependencyModule_IdentityFactory create(Provider<InRangeDatabase> dbProvider) {
    return new DependencyModule_IdentityFactory(dbProvider);
  }

  public static LocalIdentityDao identity(InRangeDatabase db) {
    return Preconditions.checkNotNullFromProvides(DependencyModule.INSTANCE.identity(db));
  }
}
