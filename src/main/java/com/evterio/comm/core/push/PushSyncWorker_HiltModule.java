/*
 * Registers PushSyncWorker's assisted factory in a Dagger map, keyed by the worker's fully
 * qualified class name, so a lookup by that string finds it.
 */
package com.evterio.comm.core.push;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface PushSyncWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.evterio.comm.core.push.PushSyncWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(PushSyncWorker_AssistedFactory factory);
}
