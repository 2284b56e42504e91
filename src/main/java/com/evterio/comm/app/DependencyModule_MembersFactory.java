/*
 * Dagger factory for ChannelMemberDao: get resolves the database from the stored provider and
 * passes it to the static members method, which calls the module object's members and rejects a
 * null result.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.local.dao.ChannelMemberDao;
import com.evterio.comm.data.local.database.InRangeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Supplies ChannelMemberDao by passing the provider's InRangeDatabase to DependencyModule.members.
 */
public final class DependencyModule_MembersFactory implements Factory<ChannelMemberDao> {
  private final Provider<InRangeDatabase> dbProvider;

  public DependencyModule_MembersFactory(Provider<InRangeDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ChannelMemberDao get() {
    // Each call goes back to the provider; this class keeps no reference to a database or DAO.
    return members(dbProvider.get());
  }

  public static DependencyModule_MembersFactory create(Provider<InRangeDatabase> dbProvider) {
    return new DependencyModule_MembersFactory(dbProvider);
  }

  public static ChannelMemberDao members(InRangeDatabase db) {
    return Preconditions.checkNotNullFromProvides(DependencyModule.INSTANCE.members(db));
  }
}
