package com.evterio.comm.calls.api

import com.evterio.comm.calls.signaling.CallSignalType
import com.evterio.comm.calls.state.CallEvent
import com.evterio.comm.calls.state.CallFailureReason
import com.evterio.comm.calls.state.CallPhase
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Timeout scheduling for ringing and media, and the local finish sequence that
// ends a call and resets its state. Members used here are declared in the rest
// of the class:
//   suspend fun sendActive(type: CallSignalType, payload: JsonObject? = null)
//   suspend fun failAndCleanup(reason: CallFailureReason)
//   private suspend fun cleanupMediaAndTimers()
//   private fun resetEphemeralState()
//   private fun rememberEnded(callId: String, sessionId: String)
//   private fun acceptedOrIgnore(result: TransitionResult)
//   class RuntimePolicy
class CallSessionCoordinator(
    internal val engine: CallEngine,
    private val clock: () -> Long,
    private val sleep: suspend (Long) -> Unit,
    private val policy: RuntimePolicy,
    private val scope: CoroutineScope
) {
    internal val operationMutex: Mutex = Mutex()

    private var ringTimeoutJob: Job? = null
    private var mediaTimeoutJob: Job? = null
    private var endingSignalSent: Boolean = false

    private fun scheduleRingTimeout(callId: String, sessionId: String) {
        ringTimeoutJob?.cancel()
        ringTimeoutJob = scope.launch {
            sleep(policy.ringTimeoutMs)
            operationMutex.withLock {
                val current = engine.state.value
                // The timer may fire after this call ended and another began, so a stale timer
                // must not end a different call.
                if (current.callId != callId || current.sessionId != sessionId) return@withLock
                if (current.phase !in setOf(
                        CallPhase.OUTGOING_RINGING,
                        CallPhase.INCOMING_RINGING,
                        CallPhase.ANSWERING
                    )
                ) {
                    return@withLock
                }
                // A failed timeout signal is swallowed so the local failure and cleanup below
                // still run.
                runCatching {
                    sendActive(CallSignalType.CALL_TIMEOUT)
                }
                failAndCleanup(CallFailureReason.CALL_TIMEOUT)
            }
        }
    }

    private fun scheduleMediaTimeout(callId: String, sessionId: String) {
        // Starting the media timer ends the ringing stage, so a pending ring timeout is cancelled
        // first.
        ringTimeoutJob?.cancel()
        mediaTimeoutJob?.cancel()
        mediaTimeoutJob = scope.launch {
            sleep(policy.mediaTimeoutMs)
            operationMutex.withLock {
                val current = engine.state.value
                if (current.callId != callId || current.sessionId != sessionId) return@withLock
                // Only a call still in CONNECTING fails here.
                if (current.phase == CallPhase.CONNECTED || current.phase != CallPhase.CONNECTING) return@withLock
                failAndCleanup(CallFailureReason.MEDIA_TIMEOUT)
            }
        }
    }

    private suspend fun finishLocal(sendEnd: Boolean) {
        val snapshot = engine.state.value
        rememberEnded(callId = snapshot.callId, sessionId = snapshot.sessionId)
        // The ids are remembered even on a repeated finish; an ENDING call is already being
        // finished, so the sequence is not run twice.
        if (snapshot.phase == CallPhase.ENDING) {
            return
        }

        acceptedOrIgnore(engine.submit(CallEvent.EndRequested(nowMs = clock())))
        cleanupMediaAndTimers()

        if (sendEnd && !endingSignalSent) {
            // Set before sending, so a failed CALL_END is never retried by a later finish.
            endingSignalSent = true
            runCatching { sendActive(CallSignalType.CALL_END) }
        }

        acceptedOrIgnore(engine.submit(CallEvent.EndCompleted(nowMs = clock())))
        // Reset only after EndCompleted, then clear per-call state.
        acceptedOrIgnore(engine.submit(CallEvent.ResetToIdle))
        resetEphemeralState()
    }
}
