package com.evterio.comm.calls.api

import com.evterio.comm.calls.integration.CallIdentityProvider
import com.evterio.comm.calls.media.CallIceConfigurationProvider
import com.evterio.comm.calls.signaling.CallSignalEnvelope
import com.evterio.comm.calls.signaling.CallSignalType
import com.evterio.comm.calls.signaling.SdpSignalPayload
import com.evterio.comm.calls.state.CallEvent
import com.evterio.comm.calls.state.CallPhase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class CallSessionCoordinator(
    private val engine: CallEngine,
    private val media: MediaEngine,
    private val identityProvider: CallIdentityProvider,
    private val iceConfigurationProvider: CallIceConfigurationProvider,
    private val diagnostics: CallDiagnostics,
    private val json: Json,
    private val clock: () -> Long,
    private val policy: RuntimePolicy,
    private val scope: CoroutineScope,
) {
    private var acceptSignalSent = false
    /**
     * Stays false until SDP_ANSWER has been sent, so local ICE candidates are held back and
     * flushed after the answer.
     */
    private var allowLocalIceSend = false
    private var answerRequested = false
    private var localIdentity: LocalCallIdentity? = null
    /**
     * Set before the answer is created, so a timeout while answering leaves this true and the
     * answer path does not run again.
     */
    private var mediaPrepared = false
    private var pendingOfferSdp: String? = null
    private var remoteSdpReady = false
    private var selectedRemoteDeviceId: String? = null

    // Signals that arrived before their invite, keyed by call id
    private val preInviteSignals = LinkedHashMap<String, List<CallSignalEnvelope>>()

    // Another peer invites / 他端がINVITEを送る
    private suspend fun onIncomingInvite(envelope: CallSignalEnvelope) {
        // Invites arriving during any non-idle phase are ignored without touching current call
        // state.
        if (engine.state.value.phase != CallPhase.IDLE) return
        // Clears the previous call's flags before identity and device are captured.
        resetEphemeralState()
        localIdentity = identityProvider.currentIdentity()
        selectedRemoteDeviceId = envelope.senderDeviceId
        accepted(engine.submit(CallEvent.IncomingInvite(envelope.callId, envelope.sessionId, CallPeer(envelope.senderUserId, envelope.senderDeviceId, "AnonIncog contact"), clock())))
        diagnostics.record("RECIPIENT_RINGING", envelope.callId)
        sendActive(CallSignalType.CALL_RINGING)
        scheduleRingTimeout(envelope.callId, envelope.sessionId)
        // Buffered signals for this call are removed whether or not they are used, and only those
        // from the invite's session are routed. Signals from other sessions are dropped.
        preInviteSignals.remove(envelope.callId).orEmpty().sortedBy { it.sessionId }.forEach { if (it.sessionId == envelope.sessionId) routeValidatedSignal(it) }
    }

    /**
     * The flag is set only after the send returns, so a failed send lets a later call try again.
     */
    private suspend fun sendAcceptIfNeeded() { if (acceptSignalSent) return; sendActive(CallSignalType.CALL_ACCEPT); acceptSignalSent = true; diagnostics.record("CALL_ACCEPT_PRE_MEDIA", engine.state.value.callId) }

    // Answers the pending offer once an answer was requested and media is not prepared yet
    private suspend fun completeAnswerIfReady() { if (!answerRequested || mediaPrepared) return; val offer = pendingOfferSdp ?: return; val snapshot = engine.state.value; val call = snapshot.callId ?: return; val session = snapshot.sessionId ?: return; val iceSnapshot = iceConfigurationProvider.currentPolicy(); media.prepare(MediaSessionConfig(call, session, iceSnapshot.servers, iceSnapshot.relayOnly)); mediaPrepared = true; val answer = withTimeout(10_000L) { media.acceptOfferAndCreateAnswer(offer) }; remoteSdpReady = true; accepted(engine.submit(CallEvent.RemoteSdpInstalled)); accepted(engine.submit(CallEvent.LocalSdpInstalled)); flushSelectedRemoteIce(); sendAcceptIfNeeded(); sendActive(CallSignalType.SDP_ANSWER, json.encodeToJsonElement(SdpSignalPayload.serializer(), SdpSignalPayload(answer)).jsonObject); accepted(engine.submit(CallEvent.CallAccepted)); allowLocalIceSend = true; flushLocalIce(); scheduleMediaTimeout(call, session) }
}
