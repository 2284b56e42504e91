/*
 * Declares the factory type used to build push sync workers at run time.
 */
package com.evterio.comm.core.push;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface PushSyncWorker_AssistedFactory extends WorkerAssistedFactory<PushSyncWorker> {

}
