/*
 * Cancels a running attachment transfer job with a cancellation cause; a null job is ignored.
 */
package com.evterio.comm.data.repository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job

internal fun cancelTransfer(transferJob: Job?) {
    transferJob?.cancel(CancellationException("Attachment transfer cancelled"))
}
