/*
 * Adapts the SOS wake worker factory to the assisted factory interface. create forwards the
 * run-time context and worker parameters to the delegate, which adds its injected dependencies.
 */
package com.evterio.comm.core.push;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class ContactSosWakeWorker_AssistedFactory_Impl implements ContactSosWakeWorker_AssistedFactory {
  private final ContactSosWakeWorker_Factory delegateFactory;

  ContactSosWakeWorker_AssistedFactory_Impl(ContactSosWakeWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ContactSosWakeWorker create(Context context, WorkerParameters workerParams) {
    // Keeps no state of its own, and each call returns a newly built worker.
    return delegateFactory.get(context, workerParams);
  }

  /**
   * Wraps one adapter instance in a provider that hands back that same adapter on every get.
   */
  public static Provider<ContactSosWakeWorker_AssistedFactory> create(
      ContactSosWakeWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ContactSosWakeWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Same as the create above, but returns the dagger.internal Provider type instead of the javax
   * one.
   */
  public static dagger.internal.Provider<ContactSosWakeWorker_AssistedFactory> createFactoryProvider(
      ContactSosWakeWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ContactSosWakeWorker_AssistedFactory_Impl(delegateFactory));
  }
}
