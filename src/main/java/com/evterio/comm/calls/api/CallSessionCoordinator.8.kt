package com.evterio.comm.calls.api

import com.evterio.comm.calls.integration.CallIdentityProvider
import com.evterio.comm.calls.signaling.CallSignalEnvelope
import com.evterio.comm.calls.signaling.CallSignalType
import com.evterio.comm.calls.signaling.IceSignalPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.util.UUID

class CallSessionCoordinator(
    private val engine: CallEngine,
    private val signaling: CallSignalingClient,
    private val media: MediaEngine,
    private val security: CallSecurity,
    private val identityProvider: CallIdentityProvider,
    private val diagnostics: CallDiagnostics,
    private val json: Json,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val policy: RuntimePolicy = RuntimePolicy()
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val signalSequenceMutex = Mutex()

    private var localIdentity: LocalCallIdentity? = null
    private var nextSequence = 0L
    private var selectedRemoteDeviceId: String? = null

    private val pendingRemoteIce = ArrayDeque<Pair<String, IceSignalPayload>>()
    private val pendingLocalIce = ArrayDeque<MediaEvent.LocalIceCandidate>()
    private val preInviteSignals = LinkedHashMap<String, MutableList<CallSignalEnvelope>>()
    private val preInviteBufferMaxCalls = 16

    private suspend fun flushSelectedRemoteIce() {
        while (pendingRemoteIce.isNotEmpty()) {
            val (senderDeviceId, iceCandidate) = pendingRemoteIce.removeFirst()
            // Candidates from any other device are dropped, not kept, so the queue is always empty
            // afterwards.
            if (senderDeviceId != selectedRemoteDeviceId) continue
            addRemoteIce(iceCandidate)
        }
    }

    private suspend fun addRemoteIce(candidate: IceSignalPayload) {
        media.addRemoteIceCandidate(
            sdpMid = candidate.sdpMid,
            sdpMLineIndex = candidate.sdpMLineIndex,
            candidate = candidate.candidate
        )
    }

    private suspend fun sendIce(candidate: MediaEvent.LocalIceCandidate) {
        sendActive(
            type = CallSignalType.ICE_CANDIDATE,
            payload = json.encodeToJsonElement(
                IceSignalPayload.serializer(),
                IceSignalPayload(
                    sdpMid = candidate.sdpMid,
                    sdpMLineIndex = candidate.sdpMLineIndex,
                    candidate = candidate.candidate
                )
            ).jsonObject
        )
    }

    private suspend fun flushLocalIce() {
        while (pendingLocalIce.isNotEmpty()) {
            // Removed before sending, so if sendIce throws, that candidate is gone while the rest
            // stay queued in order.
            val candidate = pendingLocalIce.removeFirst()
            sendIce(candidate)
        }
    }

    private suspend fun sendActive(type: CallSignalType, payload: JsonObject = JsonObject(emptyMap())) {
        val snapshot = engine.state.value
        // The identity is fetched once and reused for later sends.
        val identity = localIdentity ?: identityProvider.currentIdentity().also { localIdentity = it }
        val peer = snapshot.peer ?: error("Calls V2 peer unavailable")
        val peerUserId = peer.userId
        val callId = snapshot.callId ?: error("Calls V2 call id unavailable")
        val sessionId = snapshot.sessionId ?: error("Calls V2 session id unavailable")
        require(peerUserId.isNotBlank()) { "CALL_TARGET_RESOLUTION_FAILED" }
        require(peerUserId != identity.userId) {
            "CALL_TARGET_RESOLUTION_FAILED: target_is_local_user"
        }
        val envelope = CallSignalEnvelope(
            eventId = UUID.randomUUID().toString(),
            callId = callId,
            sessionId = sessionId,
            senderUserId = identity.userId,
            senderDeviceId = identity.deviceId,
            recipientUserId = peerUserId,
            recipientDeviceId = if (type == CallSignalType.CALL_TAKEN) null else selectedRemoteDeviceId ?: peer.deviceId,
            seq = signalSequenceMutex.withLock { nextSequence++ },
            ts = clock(),
            expiresAt = clock() + policy.signalTtlMs,
            type = type,
            payload = payload
        )
        // A timeout throws here, so diagnostics record only successful sends.
        withTimeout(8_000) {
            signaling.send(security.authenticateOutgoing(envelope))
        }
        diagnostics.record(type.name, callId)
    }

    private suspend fun sendBusy(invite: CallSignalEnvelope) {
        val local = identityProvider.currentIdentity()
        val now = clock()
        signaling.send(
            security.authenticateOutgoing(
                CallSignalEnvelope(
                    eventId = UUID.randomUUID().toString(),
                    callId = invite.callId,
                    sessionId = invite.sessionId,
                    senderUserId = local.userId,
                    senderDeviceId = local.deviceId,
                    recipientUserId = invite.senderUserId,
                    recipientDeviceId = invite.senderDeviceId,
                    seq = 0L,
                    ts = now,
                    expiresAt = now + policy.signalTtlMs,
                    type = CallSignalType.CALL_BUSY
                )
            )
        )
    }

    private fun bufferPreInvite(envelope: CallSignalEnvelope) {
        val queue = preInviteSignals.getOrPut(envelope.callId) { mutableListOf() }
        // Envelopes beyond the per-call limit are discarded, keeping the earliest ones.
        if (queue.size < policy.preInviteBufferLimit) queue += envelope
        // Drop the oldest calls once too many are buffered.
        while (preInviteSignals.size > preInviteBufferMaxCalls) {
            // Insertion order means the first key is the earliest call buffered; adding to an
            // existing call does not move it, and the newest key is never the one removed.
            preInviteSignals.remove(preInviteSignals.keys.first())
        }
    }
}
