/*
 * Registers the attachment-download assisted factory in Hilt's worker factory map, keyed by the
 * worker's class name.
 */
package com.evterio.comm.data.sync;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface AttachmentDownloadWorker_HiltModule {
  /**
   * The map key must equal the worker's fully qualified class name, because Hilt's worker factory
   * looks workers up by the class name WorkManager gives it. After a rename or move, a stale key
   * means this factory is never found.
   */
  @Binds
  @IntoMap
  @StringKey("com.evterio.comm.data.sync.AttachmentDownloadWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      AttachmentDownloadWorker_AssistedFactory factory);
}
