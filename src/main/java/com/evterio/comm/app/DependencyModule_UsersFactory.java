/*
 * Supplies UserDao in two steps: the database comes from the provider, then
 * DependencyModule.INSTANCE.users derives the DAO from it.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.local.dao.UserDao;
import com.evterio.comm.data.local.database.InRangeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DependencyModule_UsersFactory implements Factory<UserDao> {
  private final Provider<InRangeDatabase> dbProvider;

  public DependencyModule_UsersFactory(Provider<InRangeDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public UserDao get() {
    return users(dbProvider.get());
  }

  public static DependencyModule_UsersFactory create(Provider<InRangeDatabase> dbProvider) {
    return new DependencyModule_UsersFactory(dbProvider);
  }

  public static UserDao users(InRangeDatabase db) {
    // A null from the module method fails here with a NullPointerException rather than reaching
    // injection targets.
    return Preconditions.checkNotNullFromProvides(DependencyModule.INSTANCE.users(db));
  }
}
