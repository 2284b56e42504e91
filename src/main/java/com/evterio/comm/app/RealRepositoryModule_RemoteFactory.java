/*
 * Supplies a RemoteMessagingRepository by fetching a SupabaseMessagingRepository and routing it
 * through RealRepositoryModule.INSTANCE.remote. Each get fetches the implementation from the
 * provider again.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.repository.SupabaseMessagingRepository;
import com.evterio.comm.domain.repository.RemoteMessagingRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RealRepositoryModule_RemoteFactory implements Factory<RemoteMessagingRepository> {
  private final Provider<SupabaseMessagingRepository> implProvider;

  public RealRepositoryModule_RemoteFactory(Provider<SupabaseMessagingRepository> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public RemoteMessagingRepository get() {
    return remote(implProvider.get());
  }

  public static RealRepositoryModule_RemoteFactory create(
      Provider<SupabaseMessagingRepository> implProvider) {
    return new RealRepositoryModule_RemoteFactory(implProvider);
  }

  /**
   * Shared by get and direct callers. The module's return value is null-checked, and a null fails
   * with a NullPointerException.
   */
  public static RemoteMessagingRepository remote(SupabaseMessagingRepository impl) {
    return Preconditions.checkNotNullFromProvides(RealRepositoryModule.INSTANCE.remote(impl));
  }
}
