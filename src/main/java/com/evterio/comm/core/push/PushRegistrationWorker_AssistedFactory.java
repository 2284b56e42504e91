/*
 * Declares the factory type used to build push registration workers at run time.
 */
package com.evterio.comm.core.push;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface PushRegistrationWorker_AssistedFactory extends WorkerAssistedFactory<PushRegistrationWorker> {

}
