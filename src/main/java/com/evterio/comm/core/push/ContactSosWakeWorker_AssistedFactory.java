/*
 * Declares the factory type used to build SOS wake workers at run time.
 */
package com.evterio.comm.core.push;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface ContactSosWakeWorker_AssistedFactory extends WorkerAssistedFactory<ContactSosWakeWorker> {

}
