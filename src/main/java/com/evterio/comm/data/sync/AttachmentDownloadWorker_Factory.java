/*
 * Builds AttachmentDownloadWorker instances from two runtime arguments and one injected
 * dependency. The Context and WorkerParameters are not injected; the assisted-factory Impl passes
 * them into get(). The AttachmentRepository comes from the stored provider. newInstance calls the
 * worker constructor directly with all three values.
 */
package com.evterio.comm.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.evterio.comm.data.repository.AttachmentRepository;

import dagger.internal.Provider;

public final class AttachmentDownloadWorker_Factory {
  private final Provider<AttachmentRepository> attachmentsProvider;

  public AttachmentDownloadWorker_Factory(Provider<AttachmentRepository> attachmentsProvider) {
    this.attachmentsProvider = attachmentsProvider;
  }

  /**
   * Called once per worker creation. The repository provider is read on every call, so each worker
   * gets whatever that provider returns at that moment.
   */
  public AttachmentDownloadWorker get(Context appContext, WorkerParameters params) {
    return newInstance(appContext, params, attachmentsProvider.get());
  }

  public static AttachmentDownloadWorker_Factory create(
      Provider<AttachmentRepository> attachmentsProvider) {
    return new AttachmentDownloadWorker_Factory(attachmentsProvider);
  }

  public static AttachmentDownloadWorker newInstance(Context appContext, WorkerParameters params,
      AttachmentRepository attachments) {
    return new AttachmentDownloadWorker(appContext, params, attachments);
  }
}
