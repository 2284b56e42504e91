/*
 * Adds OutboxWorker's assisted factory to the worker factory map. Its string key equals
 * OutboxWorker's fully qualified class name.
 */
package com.evterio.comm.data.sync;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface OutboxWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.evterio.comm.data.sync.OutboxWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(OutboxWorker_AssistedFactory factory);
}
