/*
 * Registers the worker's assisted factory in a map keyed by the worker's fully qualified class
 * name. A Hilt-aware worker factory can then find it by that string.
 */
package com.evterio.comm.data.sync;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface DisappearingRemoteCleanupWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.evterio.comm.data.sync.DisappearingRemoteCleanupWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      DisappearingRemoteCleanupWorker_AssistedFactory factory);
}
