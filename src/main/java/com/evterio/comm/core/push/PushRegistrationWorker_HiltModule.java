/*
 * Registers the push registration worker factory in a string-keyed map under the worker's fully
 * qualified class name. The key must track any rename of the class.
 */
package com.evterio.comm.core.push;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface PushRegistrationWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.evterio.comm.core.push.PushRegistrationWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      PushRegistrationWorker_AssistedFactory factory);
}
