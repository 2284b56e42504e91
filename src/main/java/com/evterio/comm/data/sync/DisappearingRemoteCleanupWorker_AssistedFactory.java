/*
 * Declares the Dagger assisted factory that Hilt's worker support uses to create
 * DisappearingRemoteCleanupWorker instances.
 */
package com.evterio.comm.data.sync;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface DisappearingRemoteCleanupWorker_AssistedFactory extends WorkerAssistedFactory<DisappearingRemoteCleanupWorker> {
}
