/*
 * Adapts the push registration worker factory to the assisted factory interface. create passes the
 * run-time context and worker parameters to the delegate, which supplies the token registrar.
 */
package com.evterio.comm.core.push;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class PushRegistrationWorker_AssistedFactory_Impl implements PushRegistrationWorker_AssistedFactory {
  private final PushRegistrationWorker_Factory delegateFactory;

  PushRegistrationWorker_AssistedFactory_Impl(PushRegistrationWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public PushRegistrationWorker create(Context context, WorkerParameters workerParams) {
    // Holds no state, and every call produces a new worker from the delegate.
    return delegateFactory.get(context, workerParams);
  }

  public static Provider<PushRegistrationWorker_AssistedFactory> create(
      PushRegistrationWorker_Factory delegateFactory) {
    // Wraps a single adapter in a provider that returns that same adapter each time.
    return InstanceFactory.create(new PushRegistrationWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Identical to create except that it returns the dagger.internal Provider type.
   */
  public static dagger.internal.Provider<PushRegistrationWorker_AssistedFactory> createFactoryProvider(
      PushRegistrationWorker_Factory delegateFactory) {
    return InstanceFactory.create(new PushRegistrationWorker_AssistedFactory_Impl(delegateFactory));
  }
}
