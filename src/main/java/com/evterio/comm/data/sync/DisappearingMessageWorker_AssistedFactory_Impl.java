/*
 * Implements the disappearing-message assisted factory by forwarding each create call to
 * DisappearingMessageWorker_Factory. The runtime Context and WorkerParameters are combined there
 * with six injected dependencies. The constructor is package-private, so code outside this package
 * obtains an instance only through the static methods. Each static method wraps one Impl in an
 * InstanceFactory.
 */
package com.evterio.comm.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class DisappearingMessageWorker_AssistedFactory_Impl implements DisappearingMessageWorker_AssistedFactory {
  private final DisappearingMessageWorker_Factory delegateFactory;

  DisappearingMessageWorker_AssistedFactory_Impl(
      DisappearingMessageWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public DisappearingMessageWorker create(Context context, WorkerParameters params) {
    // Forwards without changes. The delegate reads all six providers for every worker it creates.
    return delegateFactory.get(context, params);
  }

  public static Provider<DisappearingMessageWorker_AssistedFactory> create(
      DisappearingMessageWorker_Factory delegateFactory) {
    return InstanceFactory.create(new DisappearingMessageWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Same wrapper as create() above, but returned through Dagger's internal Provider interface
   * instead of javax.inject.Provider.
   */
  public static dagger.internal.Provider<DisappearingMessageWorker_AssistedFactory> createFactoryProvider(
      DisappearingMessageWorker_Factory delegateFactory) {
    return InstanceFactory.create(new DisappearingMessageWorker_AssistedFactory_Impl(delegateFactory));
  }
}
