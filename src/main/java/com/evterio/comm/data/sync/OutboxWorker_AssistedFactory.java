/*
 * Declares an assisted factory that produces OutboxWorker from the Context and WorkerParameters
 * supplied for each run.
 */
package com.evterio.comm.data.sync;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface OutboxWorker_AssistedFactory extends WorkerAssistedFactory<OutboxWorker> {
}
