/*
 * Dagger factory for OutboxMessageDao, built by create from a database provider and read through
 * get, which forwards the resolved database to the static outbox helper.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.local.dao.OutboxMessageDao;
import com.evterio.comm.data.local.database.InRangeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Supplies OutboxMessageDao by passing the provider's InRangeDatabase to DependencyModule.outbox.
 */
public final class DependencyModule_OutboxFactory implements Factory<OutboxMessageDao> {
  private final Provider<InRangeDatabase> dbProvider;

  public DependencyModule_OutboxFactory(Provider<InRangeDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public OutboxMessageDao get() {
    return outbox(dbProvider.get());
  }

  public static DependencyModule_OutboxFactory create(Provider<InRangeDatabase> dbProvider) {
    return new DependencyModule_OutboxFactory(dbProvider);
  }

  public static OutboxMessageDao outbox(InRangeDatabase db) {
    // Fails fast with an exception if the module's outbox method returns null, instead of
    // injecting a null DAO.
    return Preconditions.checkNotNullFromProvides(DependencyModule.INSTANCE.outbox(db));
  }
}
