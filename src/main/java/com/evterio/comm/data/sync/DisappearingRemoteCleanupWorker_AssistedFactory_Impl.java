/*
 * Implements the remote-cleanup assisted factory by forwarding each create call to
 * DisappearingRemoteCleanupWorker_Factory. That class decides which injected dependencies the
 * worker receives. Both static methods wrap one Impl in an InstanceFactory, so every get() on the
 * returned provider gives back that same Impl. The package-private constructor leaves those static
 * methods as the only way in from other packages.
 */
package com.evterio.comm.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class DisappearingRemoteCleanupWorker_AssistedFactory_Impl implements DisappearingRemoteCleanupWorker_AssistedFactory {
  private final DisappearingRemoteCleanupWorker_Factory delegateFactory;

  DisappearingRemoteCleanupWorker_AssistedFactory_Impl(
      DisappearingRemoteCleanupWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public DisappearingRemoteCleanupWorker create(Context context, WorkerParameters params) {
    // WorkManager's Context and WorkerParameters pass straight through. Any injected dependencies
    // are added inside the delegate's get().
    return delegateFactory.get(context, params);
  }

  public static Provider<DisappearingRemoteCleanupWorker_AssistedFactory> create(
      DisappearingRemoteCleanupWorker_Factory delegateFactory) {
    return InstanceFactory.create(new DisappearingRemoteCleanupWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Same result as create() above, exposed through Dagger's internal Provider type for callers
   * that expect that interface.
   */
  public static dagger.internal.Provider<DisappearingRemoteCleanupWorker_AssistedFactory> createFactoryProvider(
      DisappearingRemoteCleanupWorker_Factory delegateFactory) {
    return InstanceFactory.create(new DisappearingRemoteCleanupWorker_AssistedFactory_Impl(delegateFactory));
  }
}
