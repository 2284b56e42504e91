/*
 * Creates UpdateCheckWorker objects by combining the Context and WorkerParameters, which are known
 * only when the work is started, with an AppUpdateManager and a notification center taken from
 * providers.
 */
package com.evterio.comm.core.update;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.evterio.comm.core.notifications.AnonIncogNotificationCenter;

import dagger.internal.Provider;

public final class UpdateCheckWorker_Factory {
  private final Provider<AppUpdateManager> updatesProvider;

  private final Provider<AnonIncogNotificationCenter> notificationsProvider;

  public UpdateCheckWorker_Factory(Provider<AppUpdateManager> updatesProvider,
      Provider<AnonIncogNotificationCenter> notificationsProvider) {
    this.updatesProvider = updatesProvider;
    this.notificationsProvider = notificationsProvider;
  }

  /**
   * The runtime pair comes in as arguments instead of from providers; both providers are resolved
   * again on every call.
   */
  public UpdateCheckWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params, updatesProvider.get(), notificationsProvider.get());
  }

  public static UpdateCheckWorker_Factory create(Provider<AppUpdateManager> updatesProvider,
      Provider<AnonIncogNotificationCenter> notificationsProvider) {
    return new UpdateCheckWorker_Factory(updatesProvider, notificationsProvider);
  }

  /**
   * Runtime arguments come first and injected dependencies after, in the same order as the worker
   * constructor.
   */
  public static UpdateCheckWorker newInstance(Context context, WorkerParameters params,
      AppUpdateManager updates, AnonIncogNotificationCenter notifications) {
    return new UpdateCheckWorker(context, params, updates, notifications);
  }
}
