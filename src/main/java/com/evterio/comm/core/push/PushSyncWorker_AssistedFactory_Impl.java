/*
 * Adapts the push sync worker factory to the assisted factory interface. create hands the run-time
 * context and worker parameters to the delegate.
 */
package com.evterio.comm.core.push;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class PushSyncWorker_AssistedFactory_Impl implements PushSyncWorker_AssistedFactory {
  private final PushSyncWorker_Factory delegateFactory;

  PushSyncWorker_AssistedFactory_Impl(PushSyncWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public PushSyncWorker create(Context context, WorkerParameters workerParams) {
    // Keeps no state, so every call returns a freshly built worker.
    return delegateFactory.get(context, workerParams);
  }

  public static Provider<PushSyncWorker_AssistedFactory> create(
      PushSyncWorker_Factory delegateFactory) {
    // Wraps one adapter in a provider that always returns that same adapter.
    return InstanceFactory.create(new PushSyncWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Same as create above, but typed as the dagger.internal Provider.
   */
  public static dagger.internal.Provider<PushSyncWorker_AssistedFactory> createFactoryProvider(
      PushSyncWorker_Factory delegateFactory) {
    return InstanceFactory.create(new PushSyncWorker_AssistedFactory_Impl(delegateFactory));
  }
}
