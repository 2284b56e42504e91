/*
 * Declares the Dagger assisted factory that Hilt's worker support uses to create
 * AttachmentDownloadWorker instances.
 */
package com.evterio.comm.data.sync;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface AttachmentDownloadWorker_AssistedFactory extends WorkerAssistedFactory<AttachmentDownloadWorker> {
}
