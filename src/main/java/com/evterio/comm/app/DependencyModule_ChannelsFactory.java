/*
 * Dagger factory for ChannelDao; create and the constructor only store the provider, and the
 * database is resolved lazily on each get rather than at construction.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.local.dao.ChannelDao;
import com.evterio.comm.data.local.database.InRangeDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Supplies ChannelDao by passing the provider's InRangeDatabase to DependencyModule.channels.
 */
public final class DependencyModule_ChannelsFactory implements Factory<ChannelDao> {
  private final Provider<InRangeDatabase> dbProvider;

  public DependencyModule_ChannelsFactory(Provider<InRangeDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ChannelDao get() {
    // Asks the provider on every call, so that provider, not this class, decides whether the
    // database is shared or rebuilt.
    return channels(dbProvider.get());
  }

  public static DependencyModule_ChannelsFactory create(Provider<InRangeDatabase> dbProvider) {
    return new DependencyModule_ChannelsFactory(dbProvider);
  }

  public static ChannelDao channels(InRangeDatabase db) {
    return Preconditions.checkNotNullFromProvides(DependencyModule.INSTANCE.channels(db));
  }
}
