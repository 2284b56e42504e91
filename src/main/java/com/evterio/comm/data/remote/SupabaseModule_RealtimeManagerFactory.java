/*
 * get() resolves a SupabaseRealtimeConnectionManager from the provider and routes it through the
 * module object's realtimeManager, which must return non-null.
 */
package com.evterio.comm.data.remote;

import com.evterio.comm.domain.repository.RealtimeConnectionManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Provides SupabaseRealtimeConnectionManager as a RealtimeConnectionManager by routing it through
 * SupabaseModule.realtimeManager.
 */
public final class SupabaseModule_RealtimeManagerFactory implements Factory<RealtimeConnectionManager> {
  /**
   * A provider, not an instance, so the connection manager is resolved only when get() runs.
   */
  private final Provider<SupabaseRealtimeConnectionManager> implProvider;

  public SupabaseModule_RealtimeManagerFactory(
      Provider<SupabaseRealtimeConnectionManager> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public RealtimeConnectionManager get() {
    // Each call asks the provider again; this factory keeps no instance of its own.
    return realtimeManager(implProvider.get());
  }

  public static SupabaseModule_RealtimeManagerFactory create(
      Provider<SupabaseRealtimeConnectionManager> implProvider) {
    return new SupabaseModule_RealtimeManagerFactory(implProvider);
  }

  public static RealtimeConnectionManager realtimeManager(SupabaseRealtimeConnectionManager impl) {
    // A null from the module method throws here rather than being injected.
    return Preconditions.checkNotNullFromProvides(SupabaseModule.INSTANCE.realtimeManager(impl));
  }
}
