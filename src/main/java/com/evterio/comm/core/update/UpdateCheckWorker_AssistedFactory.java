/*
 * Marks the type through which UpdateCheckWorker is obtained as a WorkerAssistedFactory.
 */
package com.evterio.comm.core.update;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface UpdateCheckWorker_AssistedFactory extends WorkerAssistedFactory<UpdateCheckWorker> {
}
