/*
 * Dagger factory for MessageDao; construction only stores the provider, and the database and DAO
 * are produced on demand when get is called.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.local.dao.MessageDao;
import com.evterio.comm.data.local.database.InRangeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Supplies MessageDao by passing the provider's InRangeDatabase to DependencyModule.messages.
 */
public final class DependencyModule_MessagesFactory implements Factory<MessageDao> {
  private final Provider<InRangeDatabase> dbProvider;

  public DependencyModule_MessagesFactory(Provider<InRangeDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public MessageDao get() {
    return messages(dbProvider.get());
  }

  public static DependencyModule_MessagesFactory create(Provider<InRangeDatabase> dbProvider) {
    return new DependencyModule_MessagesFactory(dbProvider);
  }

  public static MessageDao messages(InRangeDatabase db) {
    // checkNotNullFromProvides throws a NullPointerException if DependencyModule.messages returns
    // null and otherwise returns the DAO unchanged, so MessageDao consumers can assume it is
    // non-null.
    return Preconditions.checkNotNullFromProvides(DependencyModule.INSTANCE.messages(db));
  }
}
