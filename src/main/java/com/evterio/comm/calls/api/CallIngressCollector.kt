/*
 * Collects incoming signaling envelopes, logs each arrival with its message type, and passes it to
 * the coordinator's signal handler. Any failure other than ordinary cancellation is logged with
 * the exception's class name. Then, under the coordinator's operation mutex, it fails the call
 * with INTERNAL_ERROR if that envelope's call is still current.
 */
package com.evterio.comm.calls.api

import com.evterio.comm.calls.signaling.CallSignalEnvelope
import com.evterio.comm.calls.state.CallFailureReason

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

private class CallIngressCollector(
    private val coordinator: CallSessionCoordinator,
) : FlowCollector<CallSignalEnvelope> {
    override suspend fun emit(value: CallSignalEnvelope) {
        try {
            coordinator.diagnostics.record(
                "COORDINATOR_INGRESS",
                value.callId,
                mapOf("type" to value.messageType.name),
            )
            coordinator.handleSignal(value)
        } catch (throwable: Throwable) {
            // Timeouts are handled as failures, while other cancellations propagate so that
            // collection stops along with its scope.
            if (throwable is CancellationException && throwable !is TimeoutCancellationException) throw throwable
            coordinator.diagnostics.record(
                "COORDINATOR_ERROR",
                value.callId,
                mapOf("type" to throwable::class.java.simpleName),
            )
            coordinator.operationMutex.withLock {
                // Comparing ids under the lock keeps a failing envelope for another call from
                // ending the current one.
                if (coordinator.engine.state.value.callId == value.callId) {
                    coordinator.failAndCleanup(CallFailureReason.INTERNAL_ERROR)
                }
            }
        }
    }
}
