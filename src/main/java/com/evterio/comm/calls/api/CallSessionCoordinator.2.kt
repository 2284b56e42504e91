package com.evterio.comm.calls.api

import com.evterio.comm.calls.integration.CallIdentityProvider
import com.evterio.comm.calls.media.CallIceConfigurationProvider
import com.evterio.comm.calls.signaling.CallSignalType
import com.evterio.comm.calls.signaling.SdpSignalPayload
import com.evterio.comm.calls.state.CallEvent
import com.evterio.comm.calls.state.CallFailureReason
import com.evterio.comm.calls.state.CallPhase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

// This file is an excerpt of CallSessionCoordinator. It holds the startOutgoing routine,
// which starts an outgoing call: it sets up the session, submits the engine events,
// sends the invite and SDP offer, and cleans up if a step from the first engine submit on fails.
// Members used here but declared in other parts of the class:
//   suspend fun start()
//   private suspend fun flushLocalIce()
//   private suspend fun sendActive(type: CallSignalType, payload: JsonObject?)
//   private fun scheduleRingTimeout(callId: String, sessionId: String)
//   suspend fun failAndCleanup(reason: CallFailureReason)
//   private fun resetEphemeralState()
//   private fun accepted(result: TransitionResult)
class CallSessionCoordinator(
    private val engine: CallEngine,
    private val media: MediaEngine,
    private val security: CallSecurity,
    private val identityProvider: CallIdentityProvider,
    private val iceConfigurationProvider: CallIceConfigurationProvider,
    private val json: Json,
    private val clock: () -> Long,
    private val policy: RuntimePolicy,
    private val scope: CoroutineScope,
    private val operationMutex: Mutex = Mutex()
) {
    private var allowLocalIceSend = false
    private var localIdentity: LocalCallIdentity? = null
    private var mediaPrepared = false

    /**
     * Starts an outgoing call while holding operationMutex. The engine must be IDLE. Checks that
     * fail before the try block throw without running cleanup. Any later failure runs cleanup and
     * rethrows the original cause.
     */
    suspend fun startOutgoing(peer: CallPeer) {
        start()
        operationMutex.withLock {
            require(engine.state.value.phase == CallPhase.IDLE) { "Calls V2 already has an active session" }
            resetEphemeralState()
            val identity = identityProvider.currentIdentity()
            require(identity.userId.isNotBlank()) { "Calls V2 local user identity unavailable" }
            require(identity.deviceId.isNotBlank()) { "Calls V2 local device identity unavailable" }
            val target = peer.copy(
                userId = peer.userId.trim().also { userId ->
                    require(userId.isNotBlank()) { "CALL_TARGET_RESOLUTION_FAILED" }
                    // The trimmed target is compared with the local user id, so calling yourself
                    // is rejected even with surrounding spaces.
                    require(userId != identity.userId) {
                        "CALL_TARGET_RESOLUTION_FAILED: target_is_local_user"
                    }
                }
            )
            val iceConfiguration = iceConfigurationProvider.currentPolicy()
            localIdentity = identity
            val callId = security.newCallId()
            val sessionId = security.newSessionId()
            try {
                // Engine events go in a fixed order: StartOutgoing, SignalingConnected,
                // InviteSent, LocalSdpInstalled. Each result passes through accepted before the
                // next step.
                accepted(
                    engine.submit(
                        CallEvent.StartOutgoing(
                            callId,
                            sessionId,
                            identity,
                            target,
                            clock()
                        )
                    )
                )
                accepted(engine.submit(CallEvent.SignalingConnected))
                sendActive(CallSignalType.CALL_INVITE)
                accepted(engine.submit(CallEvent.InviteSent))
                scheduleRingTimeout(callId, sessionId)
                media.prepare(
                    MediaSessionConfig(
                        callId,
                        sessionId,
                        iceConfiguration.servers,
                        iceConfiguration.relayOnly
                    )
                )
                // Set only after prepare returns, so a prepare failure leaves it false.
                mediaPrepared = true
                // Offer creation is bounded to 10 seconds. A timeout throws into the catch below
                // like any other failure.
                val offer = withTimeout(10000L) { media.createOffer() }
                accepted(engine.submit(CallEvent.LocalSdpInstalled))
                sendActive(CallSignalType.SDP_OFFER, json.encodeToJsonElement(SdpSignalPayload(offer)).jsonObject)
                // The flag is set only after the SDP offer is sent, and flushLocalIce runs after
                // it.
                allowLocalIceSend = true
                flushLocalIce()
            } catch (cause: Throwable) {
                // NonCancellable lets cleanup finish even when this coroutine is being cancelled,
                // since Throwable also catches CancellationException.
                withContext(NonCancellable) {
                    // Best-effort cleanup step, bounded to 3 seconds; its failure is ignored.
                    runCatching { withTimeout(3000L) { awaitBackendCleanup() } }
                    failAndCleanup(CallFailureReason.INTERNAL_ERROR)
                }
                // The original cause is rethrown, so callers see the real failure and cancellation
                // still propagates.
                throw cause
            }
        }
    }

}
