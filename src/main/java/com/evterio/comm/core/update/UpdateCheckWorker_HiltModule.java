/*
 * Puts the UpdateCheckWorker assisted factory into a string-keyed map of worker factories.
 */
package com.evterio.comm.core.update;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface UpdateCheckWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.evterio.comm.core.update.UpdateCheckWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(UpdateCheckWorker_AssistedFactory factory);
}
