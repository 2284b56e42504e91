/*
 * Passes media events to the coordinator's handler. On any failure except ordinary cancellation,
 * it logs the exception class against the current call id. Then, while holding the operation
 * mutex, it fails the active call with MEDIA_TIMEOUT.
 */
package com.evterio.comm.calls.api

import com.evterio.comm.calls.state.CallFailureReason

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

private class MediaEventCollector(
    private val coordinator: CallSessionCoordinator,
) : FlowCollector<MediaEvent> {
    override suspend fun emit(value: MediaEvent) {
        try {
            coordinator.handleMediaEvent(value)
        } catch (throwable: Throwable) {
            // Timeouts go on to failure handling, while other cancellations are rethrown to stop
            // collection.
            if (throwable is CancellationException && throwable !is TimeoutCancellationException) throw throwable
            coordinator.diagnostics.record(
                "MEDIA_EVENT_ERROR",
                coordinator.engine.state.value.callId,
                mapOf("type" to throwable::class.java.simpleName),
            )
            coordinator.operationMutex.withLock {
                // The id is read again under the lock, so nothing is failed when no call is
                // active.
                if (coordinator.engine.state.value.callId != null) {
                    coordinator.failAndCleanup(CallFailureReason.MEDIA_TIMEOUT)
                }
            }
        }
    }
}
