/*
 * Supplies a ChannelRepository by taking a ProdChannelRepository from its provider and passing it
 * to RealRepositoryModule.INSTANCE.channels. The factory itself caches nothing.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.repository.ProdChannelRepository;
import com.evterio.comm.domain.repository.ChannelRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RealRepositoryModule_ChannelsFactory implements Factory<ChannelRepository> {
  private final Provider<ProdChannelRepository> implProvider;

  public RealRepositoryModule_ChannelsFactory(Provider<ProdChannelRepository> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public ChannelRepository get() {
    return channels(implProvider.get());
  }

  public static RealRepositoryModule_ChannelsFactory create(
      Provider<ProdChannelRepository> implProvider) {
    return new RealRepositoryModule_ChannelsFactory(implProvider);
  }

  /**
   * Shared by get and outside callers. The module's result is checked and a null result throws a
   * NullPointerException instead of being returned.
   */
  public static ChannelRepository channels(ProdChannelRepository impl) {
    return Preconditions.checkNotNullFromProvides(RealRepositoryModule.INSTANCE.channels(impl));
  }
}
