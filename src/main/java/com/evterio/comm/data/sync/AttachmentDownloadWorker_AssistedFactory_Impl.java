/*
 * Implements the attachment-download assisted factory by forwarding to
 * AttachmentDownloadWorker_Factory. At call time WorkManager supplies the Context and
 * WorkerParameters, and the delegate factory adds the injected repository. Both static methods
 * wrap one new Impl in an InstanceFactory. Every get() on the result therefore returns that same
 * Impl. The two methods differ only in the Provider type they return.
 */
package com.evterio.comm.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class AttachmentDownloadWorker_AssistedFactory_Impl implements AttachmentDownloadWorker_AssistedFactory {
  private final AttachmentDownloadWorker_Factory delegateFactory;

  AttachmentDownloadWorker_AssistedFactory_Impl(AttachmentDownloadWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public AttachmentDownloadWorker create(Context context, WorkerParameters params) {
    // Runtime arguments go straight to the delegate, which resolves the repository from its
    // provider for each new worker.
    return delegateFactory.get(context, params);
  }

  public static Provider<AttachmentDownloadWorker_AssistedFactory> create(
      AttachmentDownloadWorker_Factory delegateFactory) {
    return InstanceFactory.create(new AttachmentDownloadWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Same result as create() above, but typed as Dagger's internal Provider. Callers that need that
   * interface use this one.
   */
  public static dagger.internal.Provider<AttachmentDownloadWorker_AssistedFactory> createFactoryProvider(
      AttachmentDownloadWorker_Factory delegateFactory) {
    return InstanceFactory.create(new AttachmentDownloadWorker_AssistedFactory_Impl(delegateFactory));
  }
}
