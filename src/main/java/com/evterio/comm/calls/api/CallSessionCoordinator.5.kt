package com.evterio.comm.calls.api

import com.evterio.comm.calls.integration.CallIdentityProvider
import com.evterio.comm.calls.signaling.CallSignalEnvelope
import com.evterio.comm.calls.signaling.CallSignalType
import com.evterio.comm.calls.signaling.CallTakenPayload
import com.evterio.comm.calls.signaling.IceSignalPayload
import com.evterio.comm.calls.signaling.SdpSignalPayload
import com.evterio.comm.calls.state.CallEvent
import com.evterio.comm.calls.state.CallFailureReason
import com.evterio.comm.calls.state.CallPhase
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class CallSessionCoordinator internal constructor(
    private val engine: CallEngine,
    private val identityProvider: CallIdentityProvider,
    private val diagnostics: CallDiagnostics,
    private val json: Json,
) {
    private var localIdentity: LocalCallIdentity? = null
    private var mediaPrepared: Boolean = false

    private var remoteSdpReady: Boolean = false
    private var answerRequested: Boolean = false
    private var pendingOfferSdp: String? = null
    private val pendingRemoteIce = ArrayDeque<Pair<String, IceSignalPayload>>()
    private val pendingRemoteAnswers = LinkedHashMap<String, String>()
    private var selectedRemoteDeviceId: String? = null

    // Dispatches an already validated signal by its message type. Answers and ICE candidates
    // that arrive before they can be applied are buffered (bounded) for later use.
    private suspend fun routeValidatedSignal(envelope: CallSignalEnvelope) {
        when (envelope.messageType) {
            CallSignalType.CALL_INVITE -> onIncomingInvite(envelope)
            // Ringing is ignored unless this side is still ringing out.
            CallSignalType.CALL_RINGING -> if (engine.state.value.phase == CallPhase.OUTGOING_RINGING) {
                accepted(engine.submit(CallEvent.RemoteRinging))
            }
            // The first accepting device wins; once selectedRemoteDeviceId is set, later
            // CALL_ACCEPT signals from other devices are ignored.
            CallSignalType.CALL_ACCEPT -> if (
                engine.state.value.direction == CallDirection.OUTGOING &&
                selectedRemoteDeviceId == null &&
                engine.state.value.phase in setOf(CallPhase.OUTGOING_RINGING, CallPhase.CONNECTING)
            ) {
                selectedRemoteDeviceId = envelope.senderDeviceId
                accepted(engine.submit(CallEvent.RemoteDeviceSelected(envelope.senderDeviceId)))
                accepted(engine.submit(CallEvent.CallAccepted))
                // A failed CALL_TAKEN broadcast is only recorded; the accepted call still
                // proceeds.
                runCatching {
                    sendActive(
                        CallSignalType.CALL_TAKEN,
                        json.encodeToJsonElement(
                            CallTakenPayload.serializer(),
                            CallTakenPayload(envelope.senderDeviceId),
                        ).jsonObject,
                    )
                }.onFailure {
                    diagnostics.record("CALL_TAKEN_BROADCAST_FAILED", envelope.callId)
                }
                // Applies only the answer buffered from the chosen device, then drops every other
                // device's buffered answer so none of them can be applied later.
                pendingRemoteAnswers.remove(envelope.senderDeviceId)?.let { applyRemoteAnswer(it) }
                pendingRemoteAnswers.clear()
                scheduleMediaTimeout(envelope.callId, envelope.sessionId)
            }
            CallSignalType.CALL_TAKEN -> {
                val taken = runCatching {
                    json.decodeFromJsonElement(CallTakenPayload.serializer(), envelope.payload)
                }.getOrNull() ?: return
                // Looks up the local identity once and caches it for later signals.
                val identity = localIdentity ?: identityProvider.currentIdentity().also { localIdentity = it }
                // Another device answered, so this one stops ringing or answering and ends locally
                // with sendEd = false.
                if (
                    taken.answeringDeviceId != identity.deviceId &&
                    engine.state.value.phase in setOf(CallPhase.INCOMING_RINGING, CallPhase.ANSWERING)
                ) {
                    diagnostics.record(
                        "ANSWERED_ON_OTHER_DEVICE",
                        envelope.callId,
                        mapOf("answeringDevice" to taken.answeringDeviceId.take(8)),
                    )
                    finishLocal(sendEnd = false)
                }
            }
            CallSignalType.CALL_REJECT -> failAndCleanup(CallFailureReason.PEER_REJECTED)
            CallSignalType.CALL_BUSY -> failAndCleanup(CallFailureReason.PEER_BUSY)
            CallSignalType.CALL_TIMEOUT -> failAndCleanup(CallFailureReason.CALL_TIMEOUT)
            CallSignalType.CALL_END -> finishRemote()
            CallSignalType.SDP_OFFER -> {
                // An undecodable offer sets pendingOfferSdp to null, discarding any earlier offer.
                pendingOfferSdp = runCatching {
                    json.decodeFromJsonElement(SdpSignalPayload.serializer(), envelope.payload).sdp
                }.getOrNull()
                // Completes an answer that was requested before this offer arrived.
                if (answerRequested) completeAnswerIfReady()
            }
            CallSignalType.SDP_ANSWER -> if (engine.state.value.direction == CallDirection.OUTGOING) {
                val sdp = runCatching {
                    json.decodeFromJsonElement(SdpSignalPayload.serializer(), envelope.payload).sdp
                }.getOrNull() ?: return
                val selected = selectedRemoteDeviceId
                if (selected == null) {
                    // Keyed by sender, so a repeated answer from one device replaces its earlier
                    // one. Once 16 devices are buffered, answers from new devices are dropped.
                    if (pendingRemoteAnswers.size < 16) pendingRemoteAnswers[envelope.senderDeviceId] = sdp
                } else {
                    applyRemoteAnswer(sdp)
                }
            }
            CallSignalType.ICE_CANDIDATE -> {
                val candidate = runCatching {
                    json.decodeFromJsonElement(IceSignalPayload.serializer(), envelope.payload)
                }.getOrNull() ?: return
                if (mediaPrepared && remoteSdpReady) {
                    addRemoteIce(candidate)
                } else {
                    // Candidates are buffered with their sender until media is prepared and the
                    // remote SDP is ready. Beyond 128 they are discarded.
                    if (pendingRemoteIce.size < 128) pendingRemoteIce.add(envelope.senderDeviceId to candidate)
                }
            }
            CallSignalType.ICE_RESTART_REQUEST,
            CallSignalType.ICE_RESTART_OFFER,
            CallSignalType.ICE_RESTART_ANSWER -> diagnostics.record(
                "ICE_RESTART_SIGNAL_DEFERRED",
                envelope.callId,
                mapOf("type" to envelope.messageType.name),
            )
            CallSignalType.ACK -> Unit
        }
    }

}
