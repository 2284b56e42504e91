package com.evterio.comm.calls.api

import com.evterio.comm.calls.state.CallEvent
import com.evterio.comm.calls.state.CallFailureReason
import com.evterio.comm.calls.state.CallPhase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class CallSessionCoordinator(
    private val engine: CallEngine,
    private val media: MediaEngine,
    private val diagnostics: CallDiagnostics,
    private val clock: () -> Long,
    private val scope: CoroutineScope
) {
    private val operationMutex = Mutex()
    private val pendingLocalIce = ArrayDeque<MediaEvent.LocalIceCandidate>()
    private var mediaPrepared = false
    private var remoteSdpReady = false
    private var allowLocalIceSend = false
    private var mediaTimeoutJob: Job? = null

    suspend fun handleMediaEvent(incomingEvent: MediaEvent) {
        operationMutex.withLock {
            var event = incomingEvent
            val current = engine.state.value
            // With no active call, every event is dropped.
            val currentCallId = current.callId ?: return
            // Session-wrapped events only count for the active call and session
            if (event is MediaEvent.Session) {
                if (event.callId != currentCallId) return
                if (event.sessionId != engine.state.value.sessionId) return
                event = event.event
            }
            // A Session nested inside a Session is dropped.
            when (event) {
                is MediaEvent.Session -> return
                MediaEvent.IceConnected -> acceptedOrIgnore(engine.submit(CallEvent.IceConnected))
                MediaEvent.IceDisconnected -> acceptedOrIgnore(engine.submit(CallEvent.IceDisconnected))
                MediaEvent.DtlsReady -> acceptedOrIgnore(engine.submit(CallEvent.DtlsReady))
                MediaEvent.MediaActive -> {
                    acceptedOrIgnore(engine.submit(CallEvent.MediaActive(clock())))
                    // Checked after submitting, so the timeout is cancelled only if the engine
                    // really reached CONNECTED.
                    if (engine.state.value.phase == CallPhase.CONNECTED) {
                        mediaTimeoutJob?.cancel()
                        diagnostics.record("CONNECTED", currentCallId)
                    }
                }
                is MediaEvent.LocalIceCandidate -> {
                    diagnostics.record("ICE_${event.candidateType.name}", currentCallId)
                    // Held in arrival order until sending is allowed.
                    if (allowLocalIceSend) sendIce(event) else pendingLocalIce.add(event)
                }
                is MediaEvent.RemoteCandidateObserved -> diagnostics.record("REMOTE_ICE_${event.candidateType.name}", currentCallId)
                is MediaEvent.Stats -> diagnostics.record("MEDIA_STATS", currentCallId, mapOf("rttMs" to event.rttMs.toString(), "jitterMs" to event.jitterMs.toString(), "packetLossPercent" to event.packetLossPercent.toString(), "bitrateBps" to event.bitrateBps.toString(), "packetsSent" to event.packetsSent.toString(), "packetsReceived" to event.packetsReceived.toString(), "selectedLocalCandidateType" to event.selectedLocalCandidateType.toString(), "selectedRemoteCandidateType" to event.selectedRemoteCandidateType.toString()))
                is MediaEvent.Failed -> {
                    // Any failure text without "ICE" (in any case) is reported as MEDIA_TIMEOUT.
                    val reason = if (event.reason.contains("ICE", ignoreCase = true)) CallFailureReason.ICE_FAILED else CallFailureReason.MEDIA_TIMEOUT
                    failAndCleanup(reason)
                }
            }
        }
    }

    private suspend fun applyRemoteAnswer(answer: String) {
        // Applies one answer only, and only once media is prepared; a repeated or early answer is
        // ignored without error.
        if (!mediaPrepared || remoteSdpReady) return
        // If this times out, withTimeout throws after 10 s before remoteSdpReady is set, so a
        // later answer can still be applied.
        withTimeout(10_000) { media.applyAnswer(answer) }
        remoteSdpReady = true
        // Queued remote candidates are flushed only after the answer is installed, since they
        // depend on the remote description.
        flushSelectedRemoteIce()
        accepted(engine.submit(CallEvent.RemoteSdpInstalled))
    }
}
