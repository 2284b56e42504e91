package com.evterio.comm.calls.api

import com.evterio.comm.calls.signaling.CallSignalEnvelope
import com.evterio.comm.calls.signaling.CallSignalType
import com.evterio.comm.calls.signaling.CallSignalingGuard
import com.evterio.comm.calls.signaling.SignalValidation
import com.evterio.comm.calls.state.CallEvent
import com.evterio.comm.calls.state.CallPhase
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CallSessionCoordinator(
    private val engine: CallEngine,
    private val media: MediaEngine,
    private val security: CallSecurity,
    private val diagnostics: CallDiagnostics,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val signalGuard: CallSignalingGuard,
) {
    private var selectedRemoteDeviceId: String? = null
    private val operationMutex = Mutex()

    // Keys of the form "callId|sessionId" for sessions that have already ended.
    private val endedSessions = linkedSetOf<String>()

    suspend fun toggleMute() = operationMutex.withLock {
        val snapshot = engine.state.value
        // Throws IllegalArgumentException outside a live phase.
        require(snapshot.phase in setOf(
            CallPhase.CONNECTING, CallPhase.CONNECTED, CallPhase.RECONNECTING
        )) { "Mute requires a live call" }
        val muted = !snapshot.muted
        media.setMuted(muted)
        accepted(engine.submit(CallEvent.MuteToggled))
    }

    // Shares the mutex with toggleMute, so state snapshots never interleave.
    internal suspend fun handleSignal(envelope: CallSignalEnvelope) = operationMutex.withLock {
        if (!security.verifyIncoming(envelope)) {
            diagnostics.record("SIGNAL_REJECTED_AUTH", engine.state.value.callId); return@withLock
        }
        val snapshot = engine.state.value
        // Signals for an ended callId and sessionId pair are dropped before the guard sees them.
        if (envelope.callId + "|" + envelope.sessionId in endedSessions) {
            diagnostics.record("ENDED_SESSION_IGNORED", envelope.callId)
            return@withLock
        }
        if (snapshot.callId == envelope.callId && snapshot.peer?.userId != envelope.senderUserId) {
            diagnostics.record("WRONG_PEER_IGNORED", envelope.callId)
            return@withLock
        }
        // An explicitly selected remote device takes precedence over the peer's device.
        val selectedPeer = selectedRemoteDeviceId ?: snapshot.peer?.deviceId
        if (snapshot.callId == envelope.callId && selectedPeer != null &&
            envelope.senderDeviceId != selectedPeer
        ) {
            diagnostics.record("WRONG_PEER_DEVICE_IGNORED", envelope.callId)
            return@withLock
        }
        // While another call is active, an invite for a different call is answered busy, and any
        // other signal for it is dropped.
        if (snapshot.phase != CallPhase.IDLE && envelope.callId != snapshot.callId) {
            if (envelope.messageType == CallSignalType.CALL_INVITE) sendBusy(envelope)
            diagnostics.record("SIGNAL_OTHER_CALL_IGNORED", snapshot.callId, mapOf("type" to envelope.messageType.name))
            return@withLock
        }
        // Validation uses the current call and session, which are null while idle.
        val guard = signalGuard.validate(envelope, clock(), snapshot.callId, snapshot.sessionId)
        if (guard is SignalValidation.Rejected) {
            diagnostics.record("SIGNAL_REJECTED", snapshot.callId ?: envelope.callId, mapOf("reason" to guard.reason.name))
            return@withLock
        }
        // While idle, end, reject and timeout signals are remembered so later signals for that
        // session are dropped; other signals are buffered until an invite arrives.
        if (snapshot.phase == CallPhase.IDLE && envelope.messageType != CallSignalType.CALL_INVITE) {
            if (envelope.messageType in setOf(CallSignalType.CALL_END, CallSignalType.CALL_REJECT, CallSignalType.CALL_TIMEOUT))
                rememberEnded(envelope.callId, envelope.sessionId) else bufferPreInvite(envelope)
        } else routeValidatedSignal(envelope)
    }
}
