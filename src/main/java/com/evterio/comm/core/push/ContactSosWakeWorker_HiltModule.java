/*
 * Registers the SOS wake worker factory in a string-keyed map under the worker's fully qualified
 * class name. The key must follow any rename or move of the class, or the lookup misses.
 */
package com.evterio.comm.core.push;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface ContactSosWakeWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.evterio.comm.core.push.ContactSosWakeWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      ContactSosWakeWorker_AssistedFactory factory);
}
