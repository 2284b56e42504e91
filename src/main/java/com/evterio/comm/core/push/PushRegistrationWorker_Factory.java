/*
 * Builds push registration workers by pairing the run-time context and worker parameters with a
 * token registrar from its provider. get fetches the registrar anew on each call and hands all
 * three values to newInstance.
 */
package com.evterio.comm.core.push;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.Provider;

public final class PushRegistrationWorker_Factory {
  private final Provider<CommsPushTokenRegistrar> registrarProvider;

  public PushRegistrationWorker_Factory(Provider<CommsPushTokenRegistrar> registrarProvider) {
    this.registrarProvider = registrarProvider;
  }

  /**
   * Each worker gets whatever registrar the provider returns at that moment.
   */
  public PushRegistrationWorker get(Context context, WorkerParameters workerParams) {
    return newInstance(context, workerParams, registrarProvider.get());
  }

  public static PushRegistrationWorker_Factory create(
      Provider<CommsPushTokenRegistrar> registrarProvider) {
    return new PushRegistrationWorker_Factory(registrarProvider);
  }

  public static PushRegistrationWorker newInstance(Context context, WorkerParameters workerParams,
      CommsPushTokenRegistrar registrar) {
    return new PushRegistrationWorker(context, workerParams, registrar);
  }
}
