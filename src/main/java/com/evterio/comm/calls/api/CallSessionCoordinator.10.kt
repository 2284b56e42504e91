package com.evterio.comm.calls.api

import com.evterio.comm.calls.signaling.CallSignalEnvelope
import com.evterio.comm.calls.signaling.IceSignalPayload
import com.evterio.comm.calls.state.CallEvent
import com.evterio.comm.calls.state.CallFailureReason
import com.evterio.comm.calls.state.TransitionResult
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

public class CallSessionCoordinator internal constructor(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val engine: CallEngine = CallEngine(),
    private val media: MediaEngine,
    private val diagnostics: CallDiagnostics = CallDiagnostics(),
    private val policy: RuntimePolicy = RuntimePolicy(),
) {


    private var pendingOfferSdp: String? = null
    private var selectedRemoteDeviceId: String? = null
    private val pendingRemoteAnswers = LinkedHashMap<String, String>()
    private val pendingRemoteIce = ArrayDeque<Pair<String, IceSignalPayload>>()
    private val pendingLocalIce = ArrayDeque<MediaEvent.LocalIceCandidate>()
    private var allowLocalIceSend = false
    private var mediaPrepared = false
    private var answerRequested = false
    private var remoteSdpReady = false
    private var acceptSignalSent = false
    private var endingSignalSent = false
    private var nextSequence: Long = 0L
    private var localIdentity: LocalCallIdentity? = null
    private val preInviteSignals = linkedMapOf<String, MutableList<CallSignalEnvelope>>()
    private val endedSessions = linkedSetOf<String>()
    private var ringTimeoutJob: Job? = null
    private var mediaTimeoutJob: Job? = null

    public data class RuntimePolicy(
        val signalTtlMs: Long = 90_000L,
        val ringTimeoutMs: Long = 90_000L,
        val mediaTimeoutMs: Long = 30_000L,
        val preInviteBufferLimit: Int = 16,
    )

    // Ids are read before any event is submitted, because ResetToIdle may clear them; teardown
    // then runs in the order end, cleanup, completion, idle.
    private suspend fun finishRemote() {
        rememberEnded(engine.state.value.callId, engine.state.value.sessionId)
        acceptedOrIgnore(engine.submit(CallEvent.RemoteEnded(clock())))
        cleanupMediaAndTimers()
        acceptedOrIgnore(engine.submit(CallEvent.EndCompleted(clock())))
        acceptedOrIgnore(engine.submit(CallEvent.ResetToIdle))
        resetEphemeralState()
    }

    internal suspend fun failAndCleanup(reason: CallFailureReason) {
        rememberEnded(engine.state.value.callId, engine.state.value.sessionId)
        // Captured before Fail is submitted so the diagnostic record carries this call's id.
        val callId = engine.state.value.callId
        acceptedOrIgnore(engine.submit(CallEvent.Fail(reason, clock())))
        diagnostics.record("FAILED", callId, mapOf("reason" to reason.name))
        cleanupMediaAndTimers()
        acceptedOrIgnore(engine.submit(CallEvent.EndCompleted(clock())))
        acceptedOrIgnore(engine.submit(CallEvent.ResetToIdle))
        resetEphemeralState()
    }

    private suspend fun cleanupMediaAndTimers() {
        // A timeout job that triggered this cleanup must not cancel itself.
        val job = currentCoroutineContext()[Job]
        ringTimeoutJob?.let { if (it !== job) it.cancel() }
        mediaTimeoutJob?.let { if (it !== job) it.cancel() }
        ringTimeoutJob = null
        mediaTimeoutJob = null
        // A throwing close is swallowed so mediaPrepared is still cleared and the end events still
        // follow.
        runCatching { media.close() }
        mediaPrepared = false
    }

    // endedSessions and preInviteSignals are kept across resets, so later signals for ended calls
    // can still be recognised.
    private fun resetEphemeralState() {
        pendingOfferSdp = null
        selectedRemoteDeviceId = null
        pendingRemoteAnswers.clear()
        pendingRemoteIce.clear()
        pendingLocalIce.clear()
        allowLocalIceSend = false
        mediaPrepared = false
        answerRequested = false
        remoteSdpReady = false
        acceptSignalSent = false
        endingSignalSent = false
        nextSequence = 0
        localIdentity = null
    }

    // Keeps only the 256 most recently ended sessions, dropping the oldest first.
    private fun rememberEnded(callId: String?, sessionId: String?) {
        // Nothing is remembered unless both ids are known.
        if (callId == null || sessionId == null) return
        // The key joins both ids with '|'; any signals buffered for this call before its invite
        // are dropped.
        endedSessions += "$callId|$sessionId"; preInviteSignals.remove(callId)
        while (endedSessions.size > 256) endedSessions.remove(endedSessions.first())
    }

    private fun accepted(result: TransitionResult) {
        // Any result other than Accepted throws IllegalStateException.
        if (result !is TransitionResult.Accepted) error("Calls V2 invalid transition: $result")
    }

    private fun acceptedOrIgnore(result: TransitionResult) {
        // Only Rejected results are recorded; any other result is neither recorded nor thrown.
        if (result is TransitionResult.Rejected) {
            diagnostics.record(
                "TRANSITION_IGNORED",
                result.current.callId,
                mapOf("reason" to result.reason),
            )
        }
    }

}
