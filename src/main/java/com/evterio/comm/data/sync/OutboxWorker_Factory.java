/*
 * Creates OutboxWorker by pairing the Context and WorkerParameters given by the caller with a
 * RemoteMessagingRepository taken from an injected provider.
 */
package com.evterio.comm.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.evterio.comm.domain.repository.RemoteMessagingRepository;

import dagger.internal.Provider;

public final class OutboxWorker_Factory {
  private final Provider<RemoteMessagingRepository> remoteProvider;

  public OutboxWorker_Factory(Provider<RemoteMessagingRepository> remoteProvider) {
    this.remoteProvider = remoteProvider;
  }

  /**
   * The repository provider is queried on every call, so each worker built here gets whatever that
   * binding yields at that moment.
   */
  public OutboxWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params, remoteProvider.get());
  }

  public static OutboxWorker_Factory create(Provider<RemoteMessagingRepository> remoteProvider) {
    return new OutboxWorker_Factory(remoteProvider);
  }

  public static OutboxWorker newInstance(Context context, WorkerParameters params,
      RemoteMessagingRepository remote) {
    return new OutboxWorker(context, params, remote);
  }
}
