/*
 * Turns the call runtime's stream of snapshots into one call history entry per call id. Each
 * snapshot that carries an id, peer and direction is merged into a single tracked record, so
 * fields seen earlier survive later snapshots that omit them. ENDED or FAILED for the tracked id,
 * or any IDLE, hands that record to persistTerminal. persistTerminal claims the id in a shared
 * set, derives the outcome with callsV2HistoryOutcome and writes it on the IO scope with up to
 * three attempts. If every attempt fails, the id is released so a later snapshot can try again.
 */
package com.evterio.comm.feature.call.integration

import com.evterio.comm.calls.integration.CallsV2Runtime
import com.evterio.comm.calls.state.CallFailureReason
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.calls.state.CallSnapshot
import com.evterio.comm.core.callhistory.CallDirection
import com.evterio.comm.core.callhistory.CallHistoryRepository
import com.evterio.comm.core.callhistory.CallHistoryStatus
import com.evterio.comm.core.callhistory.CallType
import com.evterio.comm.core.diagnostics.SafeDiagnostics

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bridges Calls v2 runtime lifecycle into durable call history.
 *
 * Owns strict terminal-state persistence and deduplication by call id.
 */
@Singleton
class CallsIntegrationAdapter @Inject constructor(
    private val runtime: CallsV2Runtime,
    private val history: CallHistoryRepository,
    private val diagnostics: SafeDiagnostics,
) {
    /**
     * Makes start idempotent: only the first call wins the compare-and-set and launches a
     * collector.
     */
    private val started = AtomicBoolean(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Call ids already claimed for persistence. An id is added before the write starts and removed
     * only when all attempts fail.
     */
    private val completedCallIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * Merged state of the current call, written only from observe. It is cleared on IDLE.
     */
    private var tracked: TrackedCall? = null

    fun start() {
        if (!started.compareAndSet(false, true)) return
        // Unconfined: each snapshot is observed in the thread that publishes it, so an ENDED (and
        // its failure reason) published just before the IDLE reset is not conflated away.
        scope.launch(Dispatchers.Unconfined) {
            runtime.state.collect { snapshot ->
                observe(snapshot)
            }
        }
    }

    private fun observe(snapshot: CallSnapshot) {
        val callId = snapshot.callId
        val peer = snapshot.peer
        val snapshotDirection = snapshot.direction
        if (callId != null && peer != null && snapshotDirection != null) {
            // A snapshot with a different id starts a fresh record, so timestamps and reasons from
            // an earlier call never carry over.
            val previous = tracked?.takeIf { it.callId == callId }
            val peerUserId = peer.userId
            // A blank display name keeps the name seen earlier for this call, or falls back to the
            // fixed placeholder if none was seen.
            val peerName = peer.displayName.ifBlank {
                previous?.peerName ?: "AnonIncog contact"
            }
            val direction = snapshotDirection.toHistoryDirection()
            // Each field prefers the snapshot, then the earlier value. For example, a FAILED
            // snapshot without connectedAt keeps the connect time from a prior CONNECTED one.
            // startedAt falls back to the current time only when no snapshot has supplied it.
            val startedAtEpochMs = snapshot.startedAtEpochMs
                ?: previous?.startedAtEpochMs
                ?: System.currentTimeMillis()
            val connectedAtEpochMs = snapshot.connectedAtEpochMs ?: previous?.connectedAtEpochMs
            val endedAtEpochMs = snapshot.endedAtEpochMs ?: previous?.endedAtEpochMs
            val failureReason = snapshot.failureReason ?: previous?.failureReason
            tracked = TrackedCall(
                callId = callId,
                peerUserId = peerUserId,
                peerName = peerName,
                direction = direction,
                startedAtEpochMs = startedAtEpochMs,
                connectedAtEpochMs = connectedAtEpochMs,
                endedAtEpochMs = endedAtEpochMs,
                failureReason = failureReason,
                lastPhase = snapshot.phase,
            )
        }

        // Persist on terminal phases for the matching call, and on IDLE for
        // whatever call is still tracked before clearing it.
        if (snapshot.phase == CallPhase.ENDED || snapshot.phase == CallPhase.FAILED) {
            // An ENDED or FAILED snapshot whose id is null or differs from the tracked one
            // persists nothing here. That call is then written at the next IDLE.
            tracked?.takeIf { it.callId == snapshot.callId }?.let(::persistTerminal)
        }
        if (snapshot.phase == CallPhase.IDLE) {
            // If ENDED already persisted this call, the dedup check in persistTerminal makes this
            // a no-op.
            tracked?.let(::persistTerminal)
            tracked = null
        }
    }

    private fun persistTerminal(call: TrackedCall) {
        // add returns false when the id is already present. This stops a second write from ENDED
        // followed by IDLE.
        if (!completedCallIds.add(call.callId)) return
        // An end time earlier than the start is ignored. For example, with start 5000 and end
        // 4000, the current time is used, raised to at least 5000.
        val endedAt = call.endedAtEpochMs
            ?.takeIf { it >= call.startedAtEpochMs }
            ?: System.currentTimeMillis().coerceAtLeast(call.startedAtEpochMs)
        val status = callsV2HistoryOutcome(
            direction = call.direction,
            connectedAtEpochMs = call.connectedAtEpochMs,
            failureReason = call.failureReason,
        )
        scope.launch {
            var attempt = 0
            var success = false
            var failure: Throwable? = null
            // Up to three attempts, waiting 1 s after the first failure and 2 s after the second.
            // There is no wait after the third.
            while (attempt < 3) {
                val result = history.recordCallsV2Terminal(
                    callId = call.callId,
                    peerUserId = call.peerUserId,
                    peerName = call.peerName,
                    direction = call.direction,
                    outcome = status,
                    startedAtEpochMs = call.startedAtEpochMs,
                    connectedAtEpochMs = call.connectedAtEpochMs,
                    endedAtEpochMs = endedAt,
                    callType = CallType.VOICE,
                )
                if (result.isSuccess) {
                    success = true
                    break
                }
                failure = result.exceptionOrNull()
                if (attempt < 2) delay((attempt + 1) * 1_000L)
                attempt += 1
            }
            if (!success) {
                // Only the last attempt's exception is reported. Removing the id lets a later IDLE
                // or terminal snapshot retry.
                diagnostics.recordException("calls_history_persist", failure ?: IllegalStateException("unknown"))
                completedCallIds.remove(call.callId)
            } else {
                // Only the first eight characters of the call id are logged.
                diagnostics.record("calls_history", "persisted call=${call.callId.take(8)} outcome=${status.name}")
            }
        }
    }

    private data class TrackedCall(
        val callId: String,
        val peerUserId: String,
        val peerName: String,
        val direction: CallDirection,
        val startedAtEpochMs: Long,
        val connectedAtEpochMs: Long?,
        val endedAtEpochMs: Long?,
        val failureReason: CallFailureReason?,
        val lastPhase: CallPhase,
    )
}

/**
 * Maps the runtime's direction enum onto the history module's enum of the same name.
 */
internal fun com.evterio.comm.calls.api.CallDirection.toHistoryDirection(): CallDirection =
    when (this) {
        com.evterio.comm.calls.api.CallDirection.INCOMING -> CallDirection.INCOMING
        com.evterio.comm.calls.api.CallDirection.OUTGOING -> CallDirection.OUTGOING
    }

/** Resultado de historial para una llamada V2. Orden de prioridad: contestada
 *  siempre gana, después el motivo de fallo y recién entonces la derivación
 *  por dirección. */
fun callsV2HistoryOutcome(
    direction: CallDirection,
    connectedAtEpochMs: Long?,
    failureReason: CallFailureReason?,
): CallHistoryStatus = when {
    // The connect time outranks any failure reason. For example, a connected call that later fails
    // with PEER_BUSY is still CONNECTED.
    connectedAtEpochMs != null -> CallHistoryStatus.CONNECTED
    failureReason == CallFailureReason.PEER_BUSY -> CallHistoryStatus.BUSY
    failureReason == CallFailureReason.PEER_REJECTED -> CallHistoryStatus.DECLINED
    failureReason == CallFailureReason.CALL_TIMEOUT -> {
        if (direction == CallDirection.INCOMING) CallHistoryStatus.MISSED else CallHistoryStatus.CANCELLED
    }
    failureReason == CallFailureReason.LOCAL_ENDED -> {
        if (direction == CallDirection.INCOMING) CallHistoryStatus.DECLINED else CallHistoryStatus.CANCELLED
    }
    // El otro lado colgó estando yo sonando: es perdida.
    failureReason == CallFailureReason.REMOTE_ENDED -> {
        if (direction == CallDirection.INCOMING) CallHistoryStatus.MISSED else CallHistoryStatus.CANCELLED
    }
    // Any other failure reason becomes FAILED. With no reason and no connect time, the direction
    // decides: INCOMING is MISSED and OUTGOING is CANCELLED.
    failureReason != null -> CallHistoryStatus.FAILED
    direction == CallDirection.INCOMING -> CallHistoryStatus.MISSED
    else -> CallHistoryStatus.CANCELLED
}
