/*
 * Builds DisappearingRemoteCleanupWorker instances. It combines the Context and WorkerParameters
 * that WorkManager supplies for each run with a message DAO, an attachment DAO and a remote
 * message data source taken from injected providers.
 */
package com.evterio.comm.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.evterio.comm.data.local.dao.MessageAttachmentDao;
import com.evterio.comm.data.local.dao.MessageDao;
import com.evterio.comm.domain.repository.MessageRemoteDataSource;

import dagger.internal.Provider;

public final class DisappearingRemoteCleanupWorker_Factory {
  /**
   * Providers are stored instead of resolved values, so each get call asks them again. Whether
   * that returns a fresh or shared object depends on how each binding is scoped.
   */
  private final Provider<MessageDao> messagesProvider;

  private final Provider<MessageAttachmentDao> attachmentsProvider;

  private final Provider<MessageRemoteDataSource> remoteProvider;

  public DisappearingRemoteCleanupWorker_Factory(Provider<MessageDao> messagesProvider,
      Provider<MessageAttachmentDao> attachmentsProvider,
      Provider<MessageRemoteDataSource> remoteProvider) {
    this.messagesProvider = messagesProvider;
    this.attachmentsProvider = attachmentsProvider;
    this.remoteProvider = remoteProvider;
  }

  /**
   * Resolves the three providers in the order messages, attachments, remote, then hands them to
   * newInstance. The context and params pass straight through from the caller.
   */
  public DisappearingRemoteCleanupWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params, messagesProvider.get(), attachmentsProvider.get(), remoteProvider.get());
  }

  public static DisappearingRemoteCleanupWorker_Factory create(
      Provider<MessageDao> messagesProvider, Provider<MessageAttachmentDao> attachmentsProvider,
      Provider<MessageRemoteDataSource> remoteProvider) {
    return new DisappearingRemoteCleanupWorker_Factory(messagesProvider, attachmentsProvider, remoteProvider);
  }

  /**
   * Lets a caller that already holds the resolved dependencies build a worker without going
   * through any provider.
   */
  public static DisappearingRemoteCleanupWorker newInstance(Context context,
      WorkerParameters params, MessageDao messages, MessageAttachmentDao attachments,
      MessageRemoteDataSource remote) {
    return new DisappearingRemoteCleanupWorker(context, params, messages, attachments, remote);
  }
}
