/*
 * Supplies the SyncManager binding for Dagger. Each get call pulls a ProdSyncManager from the
 * provider and passes it to RealRepositoryModule.INSTANCE.sync, and the result is null-checked
 * before it is returned.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.repository.ProdSyncManager;
import com.evterio.comm.domain.repository.SyncManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RealRepositoryModule_SyncFactory implements Factory<SyncManager> {
  private final Provider<ProdSyncManager> implProvider;

  public RealRepositoryModule_SyncFactory(Provider<ProdSyncManager> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public SyncManager get() {
    return sync(implProvider.get());
  }

  public static RealRepositoryModule_SyncFactory create(Provider<ProdSyncManager> implProvider) {
    return new RealRepositoryModule_SyncFactory(implProvider);
  }

  public static SyncManager sync(ProdSyncManager impl) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a null SyncManager is never handed back to callers.
    return Preconditions.checkNotNullFromProvides(RealRepositoryModule.INSTANCE.sync(impl));
  }
}
