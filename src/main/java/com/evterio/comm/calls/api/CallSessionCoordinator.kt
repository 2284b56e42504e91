/*
 * Runs one call session at a time by connecting a call-state engine, a signaling client and a
 * media engine. Coroutines launched by start feed inbound signals into handleSignal and media
 * events into handleMediaEvent. Those handlers, the public actions (startOutgoing, answer, reject,
 * end, toggleMute) and the timeout jobs all run under operationMutex, which guards every per-call
 * field: buffered SDP and ICE, the bound peer device and one-shot send flags. The three end paths
 * (finishLocal, finishRemote, failAndCleanup) record the call and session as ended, close media,
 * cancel timers, move the engine back to idle and clear per-call state through
 * resetEphemeralState.
 */
package com.evterio.comm.calls.api

import com.evterio.comm.calls.integration.CallIdentityProvider
import com.evterio.comm.calls.media.CallIceConfigurationProvider
import com.evterio.comm.calls.signaling.CallSignalEnvelope
import com.evterio.comm.calls.signaling.CallSignalType
import com.evterio.comm.calls.signaling.CallSignalingGuard
import com.evterio.comm.calls.signaling.CallTakenPayload
import com.evterio.comm.calls.signaling.IceSignalPayload
import com.evterio.comm.calls.signaling.SdpSignalPayload
import com.evterio.comm.calls.signaling.SignalValidation
import com.evterio.comm.calls.state.CallEvent
import com.evterio.comm.calls.state.CallFailureReason
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.calls.state.TransitionResult
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * clock supplies every envelope timestamp and expiry, and sleep is the only delay the ring and
 * media timeouts use, so these two control all of the coordinator's timing.
 */
class CallSessionCoordinator(
    internal val engine: CallEngine,
    private val signaling: CallSignalingClient,
    private val media: MediaEngine,
    private val security: CallSecurity,
    private val identityProvider: CallIdentityProvider,
    private val iceConfigurationProvider: CallIceConfigurationProvider,
    internal val diagnostics: CallDiagnostics,
    private val json: Json = Json {
        /**
         * With unknown keys disallowed, a payload that has extra fields fails to decode;
         * routeValidatedSignal catches that with runCatching and drops the signal.
         */
        ignoreUnknownKeys = false
        /**
         * Outgoing payloads include fields left at their default values.
         */
        encodeDefaults = true
    },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val policy: RuntimePolicy = RuntimePolicy(),
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    // Guards engine submissions and all mutable per-call fields. Kotlin's Mutex is not reentrant,
    // so code that already holds it must call only helpers that do not lock it again.
    internal val operationMutex = Mutex()
    // Only nextSequence increments take this lock. sendActive takes it while operationMutex may
    // already be held, so it has to be a separate mutex.
    private val signalSequenceMutex = Mutex()
    // Checks each signal against the current time and the current call and session ids; a Rejected
    // result drops the signal.
    private val signalGuard = CallSignalingGuard()

    // Collector jobs for signaling and media. start relaunches one only when it is missing or no
    // longer active.
    private var signalJob: Job? = null
    private var mediaJob: Job? = null
    private var mediaTimeoutJob: Job? = null
    // At most one ring timer exists; scheduling a new one cancels the old one, and
    // scheduleMediaTimeout and cleanup cancel it too.
    private var ringTimeoutJob: Job? = null
    // Filled lazily by sendActive or the call-start paths and cleared on every reset, so each call
    // reads the identity again.
    private var localIdentity: LocalCallIdentity? = null

    // Per-call outgoing sequence counter; a reset sets it back to 0, so the first signal of each
    // call carries 0.
    private var nextSequence = 0L
    // Both answer and completeAnswerIfReady try to send CALL_ACCEPT; this flag makes sure it goes
    // out only once per call.
    private var acceptSignalSent = false
    // Makes finishLocal send CALL_END no more than once per call.
    private var endingSignalSent = false
    // Becomes true once the remote SDP is applied, either as an answer or as an offer that was
    // answered. Remote ICE is added directly only when this and mediaPrepared are both true.
    private var remoteSdpReady = false
    // Set right after media.prepare. It stops a second answer in completeAnswerIfReady and is
    // required by applyRemoteAnswer.
    private var mediaPrepared = false
    // Set by answer(), so an SDP_OFFER that arrives after the user accepted still finishes the
    // answer.
    private var answerRequested = false
    /**
     * Stays false until the SDP offer or answer has been sent, so local ICE candidates are held
     * back and flushed after it.
     */
    private var allowLocalIceSend = false
    // The peer device this call is bound to. The invite sender sets it on incoming calls and the
    // first accepted CALL_ACCEPT sets it on outgoing calls. It filters inbound signals and
    // buffered remote ICE.
    private var selectedRemoteDeviceId: String? = null
    // Latest received offer. A later SDP_OFFER overwrites it, and one that fails to decode sets it
    // back to null.
    private var pendingOfferSdp: String? = null

    // SDP answers received before any device accepted, keyed by sender device. Insertion order is
    // kept, a repeat from the same device replaces the earlier answer, and at most 16 devices are
    // held.
    private val pendingRemoteAnswers = linkedMapOf<String, String>()
    // Remote candidates paired with their sender device, held until media is prepared and the
    // remote SDP is installed; capped at 128.
    private val pendingRemoteIce: ArrayDeque<Pair<String, IceSignalPayload>> = ArrayDeque()
    // Local candidates held back until allowLocalIceSend is true, then sent in arrival order.
    private val pendingLocalIce: ArrayDeque<MediaEvent.LocalIceCandidate> =
        ArrayDeque()
    // Signals that arrived before their invite, keyed by call id.
    private val preInviteSignals = linkedMapOf<String, MutableList<CallSignalEnvelope>>()
    // Upper bound on distinct call ids in preInviteSignals. The per-call count is limited
    // separately by policy.preInviteBufferLimit.
    private val preInviteBufferMaxCalls = 16
    // Keys have the form "callId|sessionId". Insertion order makes the first element the oldest,
    // which rememberEnded removes first.
    private val endedSessions = linkedSetOf<String>()
    // Serializes start() so that concurrent callers cannot launch duplicate collectors.
    private val startupMutex = Mutex()

    // signalTtlMs is added to an envelope's creation time to get its expiry, for example 1_000 +
    // 90_000 = 91_000. The two timeouts are sleep durations, and preInviteBufferLimit caps how
    // many signals are buffered per call id before its invite.
    public data class RuntimePolicy(
        val signalTtlMs: Long = 90_000L,
        val ringTimeoutMs: Long = 90_000L,
        val mediaTimeoutMs: Long = 30_000L,
        val preInviteBufferLimit: Int = 16,
    )

    // Launches the signal and media collectors unless they are already running, then connects signaling.
    suspend fun start() {
        startupMutex.withLock {
            // isActive != true covers both a null job and one that has completed or been
            // cancelled.
            if (signalJob?.isActive != true) {
                // UNDISPATCHED runs the coroutine in the caller up to its first suspension, so
                // collection has already begun before connect() is called below.
                signalJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    signaling.incoming.collect { envelope ->
                        handleIncomingSignalLocked(envelope)
                    }
                }
            }
            if (mediaJob?.isActive != true) {
                mediaJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    media.events.collect { event ->
                        handleMediaEventLocked(event)
                    }
                }
            }
            // connect() runs on every start call, even when both collectors were already running.
            signaling.connect()
        }
    }

    // Hands one inbound signal to handleSignal. A failure other than cancellation is recorded and,
    // when the signal belongs to the current call, fails that call.
    private suspend fun handleIncomingSignalLocked(envelope: CallSignalEnvelope) {
        try {
            diagnostics.record(
                "COORDINATOR_INGRESS",
                envelope.callId,
                mapOf("type" to envelope.messageType.name),
            )
            // handleSignal takes operationMutex itself and has released it by the time any
            // exception reaches the catch block, so locking again there cannot deadlock.
            handleSignal(envelope)
        } catch (throwable: Throwable) {
            // withTimeout throws TimeoutCancellationException, which is a CancellationException.
            // Treating it as an ordinary failure fails the call and keeps the collector alive; any
            // other cancellation stops collection.
            if (throwable is CancellationException && throwable !is TimeoutCancellationException) throw throwable
            diagnostics.record(
                "COORDINATOR_ERROR",
                envelope.callId,
                mapOf("type" to throwable::class.java.simpleName),
            )
            operationMutex.withLock {
                // Only a failure on a signal for the current call tears that call down; an error
                // on a signal for some other call leaves the active call untouched.
                if (engine.state.value.callId == envelope.callId) {
                    failAndCleanup(CallFailureReason.INTERNAL_ERROR)
                }
            }
        }
    }

    // Hands one media event to handleMediaEvent. A failure other than cancellation is recorded and
    // fails the active call.
    private suspend fun handleMediaEventLocked(event: MediaEvent) {
        try {
            handleMediaEvent(event)
        } catch (throwable: Throwable) {
            if (throwable is CancellationException && throwable !is TimeoutCancellationException) throw throwable
            diagnostics.record(
                "MEDIA_EVENT_ERROR",
                engine.state.value.callId,
                mapOf("type" to throwable::class.java.simpleName),
            )
            operationMutex.withLock {
                // Every failure while handling a media event is reported as MEDIA_TIMEOUT, but
                // only while a call is active.
                if (engine.state.value.callId != null) {
                    failAndCleanup(CallFailureReason.MEDIA_TIMEOUT)
                }
            }
        }
    }

    // Places an outgoing call: StartOutgoing and SignalingConnected transitions, invite, ring
    // timer, media preparation, offer, then ICE. operationMutex is held through the whole setup,
    // so replies from the peer wait in the collector until the offer has been sent and queued ICE
    // has been flushed.
    suspend fun startOutgoing(peer: CallPeer) {
        // The collectors must be running before the invite goes out, or the peer's replies would
        // not be read.
        start()
        operationMutex.withLock {
            // A call that is already active makes this throw before any state changes.
            require(engine.state.value.phase == CallPhase.IDLE) { "Calls V2 already has an active session" }
            // Clears anything left over from a previous call before new per-call values are set.
            resetEphemeralState()
            val identity = identityProvider.currentIdentity()
            require(identity.userId.isNotBlank()) { "Calls V2 local user identity unavailable" }
            require(identity.deviceId.isNotBlank()) { "Calls V2 local device identity unavailable" }
            // The target id is trimmed before it is checked and stored, so " bob " becomes "bob".
            // A blank id or the local user's own id is rejected.
            val target = peer.copy(
                userId = peer.userId.trim().also { userId ->
                    require(userId.isNotBlank()) { "CALL_TARGET_RESOLUTION_FAILED" }
                    require(userId != identity.userId) {
                        "CALL_TARGET_RESOLUTION_FAILED: target_is_local_user"
                    }
                }
            )
            val iceConfiguration = iceConfigurationProvider.currentPolicy()
            localIdentity = identity
            val callId = security.newCallId()
            val sessionId = security.newSessionId()
            // From here on, any failure triggers the cleanup below, including accepted() throwing
            // on a rejected transition and a timeout.
            try {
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
                // sendActive reads the call id, session id and peer from engine state, so
                // StartOutgoing must already be accepted before the invite can be built.
                sendActive(CallSignalType.CALL_INVITE)
                accepted(engine.submit(CallEvent.InviteSent))
                // The ring timer starts only after the invite is out. scheduleMediaTimeout
                // replaces it once a device accepts.
                scheduleRingTimeout(callId, sessionId)
                media.prepare(
                    MediaSessionConfig(
                        callId,
                        sessionId,
                        iceConfiguration.servers,
                        iceConfiguration.relayOnly
                    )
                )
                // Set before the offer so that applyRemoteAnswer, which needs mediaPrepared, can
                // use an answer as soon as it arrives.
                mediaPrepared = true
                // Offer creation is limited to 10 seconds; a timeout leads to the catch block.
                val offer = withTimeout(10000L) { media.createOffer() }
                accepted(engine.submit(CallEvent.LocalSdpInstalled))
                // The offer goes out before local ICE is allowed, so the peer gets the SDP before
                // any candidate.
                sendActive(CallSignalType.SDP_OFFER, json.encodeToJsonElement(SdpSignalPayload(offer)).jsonObject)
                allowLocalIceSend = true
                flushLocalIce()
            } catch (cause: Throwable) {
                // NonCancellable lets cleanup finish even when the caller's coroutine was
                // cancelled.
                withContext(NonCancellable) {
                    // Best-effort cleanup step, bounded to 3 seconds; its failure is ignored.
                    runCatching { withTimeout(3000L) { awaitBackendCleanup() } }
                    failAndCleanup(CallFailureReason.INTERNAL_ERROR)
                }
                // The original cause is rethrown after cleanup, so the caller sees why the setup
                // failed.
                throw cause
            }
        }
    }

    /**
     * Answers the current incoming call.
     *
     * If sending the accept or completing the answer fails, the session is failed and cleaned up
     * before the error is rethrown.
     */
    suspend fun answer() {
        operationMutex.withLock {
            val current = engine.state.value
            require(current.phase == CallPhase.INCOMING_RINGING) { "No incoming Calls V2 session to answer" }
            accepted(engine.submit(CallEvent.AcceptPressed))
            // If no offer has arrived yet, completeAnswerIfReady returns at once, and the
            // SDP_OFFER handler finishes the answer later because of this flag.
            answerRequested = true
            try {
                // CALL_ACCEPT is sent before any media work. On the calling side the first accept
                // binds the call to this device.
                sendAcceptIfNeeded()
                completeAnswerIfReady()
            } catch (cause: Throwable) {
                withContext(NonCancellable) {
                    runCatching { withTimeout(3_000) { awaitCallAnswered() } }
                    failAndCleanup(CallFailureReason.INTERNAL_ERROR)
                }
                throw cause
            }
        }
    }

    /**
     * Declines an incoming call before it becomes active.
     */
    suspend fun reject() {
        operationMutex.withLock {
            val current = engine.state.value
            require(current.phase == CallPhase.INCOMING_RINGING || current.phase == CallPhase.ANSWERING) { "No incoming session to reject" }
            try {
                // Failing to send the reject still ends the call locally through finally. sendEnd
                // is false because CALL_REJECT already tells the peer.
                sendActive(CallSignalType.CALL_REJECT)
            } finally {
                finishLocal(sendEnd = false)
            }
        }
    }

    /**
     * Ends the call locally unless it is already idle or ended.
     */
    suspend fun end() {
        operationMutex.withLock {
            val current = engine.state.value
            // Calling end when idle or already ended does nothing, so repeated calls are harmless.
            if (current.phase in setOf(CallPhase.IDLE, CallPhase.ENDED)) return
            finishLocal(sendEnd = true)
        }
    }

    // Computes the new mute value from the engine snapshot and applies it to media before
    // submitting MuteToggled. If setMuted throws, no transition is submitted. For example, muted =
    // false leads to setMuted(true).
    suspend fun toggleMute() = operationMutex.withLock {
        val snapshot = engine.state.value
        require(snapshot.phase in setOf(
            CallPhase.CONNECTING, CallPhase.CONNECTED, CallPhase.RECONNECTING
        )) { "Mute requires a live call" }
        val muted = !snapshot.muted
        media.setMuted(muted)
        accepted(engine.submit(CallEvent.MuteToggled))
    }

    // Filters an inbound signal step by step, with each drop recorded: authentication, ended
    // sessions, wrong user, wrong device, other call, then the guard. Only then is it routed,
    // buffered or used to mark a call ended.
    internal suspend fun handleSignal(envelope: CallSignalEnvelope) = operationMutex.withLock {
        // Authentication runs first, so an unverified envelope never reads or changes call state.
        if (!security.verifyIncoming(envelope)) {
            diagnostics.record("SIGNAL_REJECTED_AUTH", engine.state.value.callId); return@withLock
        }
        val snapshot = engine.state.value
        // Late signals for a call and session that already ended cannot revive it. The key format
        // matches rememberEnded.
        if (envelope.callId + "|" + envelope.sessionId in endedSessions) {
            diagnostics.record("ENDED_SESSION_IGNORED", envelope.callId)
            return@withLock
        }
        if (snapshot.callId == envelope.callId && snapshot.peer?.userId != envelope.senderUserId) {
            diagnostics.record("WRONG_PEER_IGNORED", envelope.callId)
            return@withLock
        }
        // The bound device is selectedRemoteDeviceId, else the peer's device id. When both are
        // null, any device of the right user passes.
        val selectedPeer = selectedRemoteDeviceId ?: snapshot.peer?.deviceId
        if (snapshot.callId == envelope.callId && selectedPeer != null &&
            envelope.senderDeviceId != selectedPeer
        ) {
            diagnostics.record("WRONG_PEER_DEVICE_IGNORED", envelope.callId)
            return@withLock
        }
        // While busy, signals for a different call are dropped; an invite among them is answered
        // with CALL_BUSY first.
        if (snapshot.phase != CallPhase.IDLE && envelope.callId != snapshot.callId) {
            if (envelope.messageType == CallSignalType.CALL_INVITE) sendBusy(envelope)
            diagnostics.record("SIGNAL_OTHER_CALL_IGNORED", snapshot.callId, mapOf("type" to envelope.messageType.name))
            return@withLock
        }
        val guard = signalGuard.validate(envelope, clock(), snapshot.callId, snapshot.sessionId)
        if (guard is SignalValidation.Rejected) {
            diagnostics.record("SIGNAL_REJECTED", snapshot.callId ?: envelope.callId, mapOf("reason" to guard.reason.name))
            return@withLock
        }
        // While idle, only an invite starts a call. END, REJECT and TIMEOUT mark their call and
        // session as ended, so a later invite for the same pair is ignored. Anything else, such as
        // an early ICE candidate, is buffered under its call id and replayed by onIncomingInvite.
        if (snapshot.phase == CallPhase.IDLE && envelope.messageType != CallSignalType.CALL_INVITE) {
            if (envelope.messageType in setOf(CallSignalType.CALL_END, CallSignalType.CALL_REJECT, CallSignalType.CALL_TIMEOUT))
                rememberEnded(envelope.callId, envelope.sessionId) else bufferPreInvite(envelope)
        } else routeValidatedSignal(envelope)
    }

    // Dispatches an already validated signal by its message type. Answers and ICE candidates
    // that arrive before they can be applied are buffered (bounded) for later use.
    private suspend fun routeValidatedSignal(envelope: CallSignalEnvelope) {
        when (envelope.messageType) {
            CallSignalType.CALL_INVITE -> onIncomingInvite(envelope)
            // RINGING only counts in OUTGOING_RINGING; in any other phase it is ignored.
            CallSignalType.CALL_RINGING -> if (engine.state.value.phase == CallPhase.OUTGOING_RINGING) {
                accepted(engine.submit(CallEvent.RemoteRinging))
            }
            // The first accept wins. Once a device is selected, accepts from other devices fall
            // through with no effect.
            CallSignalType.CALL_ACCEPT -> if (
                engine.state.value.direction == CallDirection.OUTGOING &&
                selectedRemoteDeviceId == null &&
                engine.state.value.phase in setOf(CallPhase.OUTGOING_RINGING, CallPhase.CONNECTING)
            ) {
                selectedRemoteDeviceId = envelope.senderDeviceId
                accepted(engine.submit(CallEvent.RemoteDeviceSelected(envelope.senderDeviceId)))
                accepted(engine.submit(CallEvent.CallAccepted))
                // Sending CALL_TAKEN (whose envelope has no recipient device, see sendActive) is
                // best effort; a failure is only recorded and the call goes on.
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
                // Applies the chosen device's buffered answer, if there is one, and discards
                // answers from every other device.
                pendingRemoteAnswers.remove(envelope.senderDeviceId)?.let { applyRemoteAnswer(it) }
                pendingRemoteAnswers.clear()
                // Replaces the ring timer, which it cancels, with the media timer.
                scheduleMediaTimeout(envelope.callId, envelope.sessionId)
            }
            CallSignalType.CALL_TAKEN -> {
                val taken = runCatching {
                    json.decodeFromJsonElement(CallTakenPayload.serializer(), envelope.payload)
                }.getOrNull() ?: return
                val identity = localIdentity ?: identityProvider.currentIdentity().also { localIdentity = it }
                // A CALL_TAKEN that names this device, or that arrives outside INCOMING_RINGING or
                // ANSWERING, is ignored.
                if (
                    taken.answeringDeviceId != identity.deviceId &&
                    engine.state.value.phase in setOf(CallPhase.INCOMING_RINGING, CallPhase.ANSWERING)
                ) {
                    diagnostics.record(
                        "ANSWERED_ON_OTHER_DEVICE",
                        envelope.callId,
                        mapOf("answeringDevice" to taken.answeringDeviceId.take(8)),
                    )
                    // No CALL_END is sent, because the call continues on the answering device.
                    finishLocal(sendEnd = false)
                }
            }
            CallSignalType.CALL_REJECT -> failAndCleanup(CallFailureReason.PEER_REJECTED)
            CallSignalType.CALL_BUSY -> failAndCleanup(CallFailureReason.PEER_BUSY)
            CallSignalType.CALL_TIMEOUT -> failAndCleanup(CallFailureReason.CALL_TIMEOUT)
            CallSignalType.CALL_END -> finishRemote()
            CallSignalType.SDP_OFFER -> {
                // A decode failure leaves the offer null, so completeAnswerIfReady returns without
                // answering.
                pendingOfferSdp = runCatching {
                    json.decodeFromJsonElement(SdpSignalPayload.serializer(), envelope.payload).sdp
                }.getOrNull()
                if (answerRequested) completeAnswerIfReady()
            }
            // Only the calling side uses SDP answers.
            CallSignalType.SDP_ANSWER -> if (engine.state.value.direction == CallDirection.OUTGOING) {
                val sdp = runCatching {
                    json.decodeFromJsonElement(SdpSignalPayload.serializer(), envelope.payload).sdp
                }.getOrNull() ?: return
                val selected = selectedRemoteDeviceId
                if (selected == null) {
                    // Before a device is selected, answers are buffered per device. A new device
                    // beyond 16 is dropped, while a repeat from a device already buffered
                    // overwrites its answer.
                    if (pendingRemoteAnswers.size < 16) pendingRemoteAnswers[envelope.senderDeviceId] = sdp
                } else {
                    applyRemoteAnswer(sdp)
                }
            }
            CallSignalType.ICE_CANDIDATE -> {
                val candidate = runCatching {
                    json.decodeFromJsonElement(IceSignalPayload.serializer(), envelope.payload)
                }.getOrNull() ?: return
                // Candidates that reach this point have already passed the device filter in
                // handleSignal. Before media and remote SDP are both ready they are queued with
                // their sender, and any beyond 128 are dropped.
                if (mediaPrepared && remoteSdpReady) {
                    addRemoteIce(candidate)
                } else {
                    if (pendingRemoteIce.size < 128) pendingRemoteIce.add(envelope.senderDeviceId to candidate)
                }
            }
            // ICE restart signals are only recorded; they change no state.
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

    // Another peer invites / 他端がINVITEを送る
    private suspend fun onIncomingInvite(envelope: CallSignalEnvelope) {
        // Replayed or repeated invites never reset a call that is already in progress.
        if (engine.state.value.phase != CallPhase.IDLE) return
        resetEphemeralState()
        localIdentity = identityProvider.currentIdentity()
        // The inviting device becomes the bound device, so signals from the same user's other
        // devices are filtered out.
        selectedRemoteDeviceId = envelope.senderDeviceId
        // IncomingInvite must be accepted before sendActive below, which builds the envelope from
        // the engine's call, session and peer.
        accepted(engine.submit(CallEvent.IncomingInvite(envelope.callId, envelope.sessionId, CallPeer(envelope.senderUserId, envelope.senderDeviceId, "AnonIncog contact"), clock())))
        diagnostics.record("RECIPIENT_RINGING", envelope.callId)
        sendActive(CallSignalType.CALL_RINGING)
        scheduleRingTimeout(envelope.callId, envelope.sessionId)
        // Takes the buffered signals for this call id and replays only those with the invite's
        // session id, skipping the auth and guard checks they already passed. sortedBy is stable,
        // so each session's signals keep their arrival order. Buffered signals for other sessions
        // are discarded.
        preInviteSignals.remove(envelope.callId).orEmpty().sortedBy { it.sessionId }.forEach { if (it.sessionId == envelope.sessionId) routeValidatedSignal(it) }
    }

    // The flag is set only after a successful send, so a failed accept can be tried again by a
    // later call.
    private suspend fun sendAcceptIfNeeded() { if (acceptSignalSent) return; sendActive(CallSignalType.CALL_ACCEPT); acceptSignalSent = true; diagnostics.record("CALL_ACCEPT_PRE_MEDIA", engine.state.value.callId) }

    // Answers the pending offer once an answer was requested and media is not prepared yet
    private suspend fun completeAnswerIfReady() { if (!answerRequested || mediaPrepared) return; val offer = pendingOfferSdp ?: return; val snapshot = engine.state.value; val call = snapshot.callId ?: return; val session = snapshot.sessionId ?: return; val iceSnapshot = iceConfigurationProvider.currentPolicy(); media.prepare(MediaSessionConfig(call, session, iceSnapshot.servers, iceSnapshot.relayOnly)); mediaPrepared = true; val answer = withTimeout(10_000L) { media.acceptOfferAndCreateAnswer(offer) }; remoteSdpReady = true; accepted(engine.submit(CallEvent.RemoteSdpInstalled)); accepted(engine.submit(CallEvent.LocalSdpInstalled)); flushSelectedRemoteIce(); sendAcceptIfNeeded(); sendActive(CallSignalType.SDP_ANSWER, json.encodeToJsonElement(SdpSignalPayload.serializer(), SdpSignalPayload(answer)).jsonObject); accepted(engine.submit(CallEvent.CallAccepted)); allowLocalIceSend = true; flushLocalIce(); scheduleMediaTimeout(call, session) }

    // Takes operationMutex itself, so it must not be called while that lock is held.
    suspend fun handleMediaEvent(incomingEvent: MediaEvent) {
        operationMutex.withLock {
            var event = incomingEvent
            val current = engine.state.value
            // With no active call, every media event is dropped, local ICE candidates included.
            val currentCallId = current.callId ?: return
            // Session-wrapped events only count for the active call and session
            if (event is MediaEvent.Session) {
                if (event.callId != currentCallId) return
                if (event.sessionId != engine.state.value.sessionId) return
                // Unwraps exactly one level of nesting; a Session nested inside another Session is
                // dropped by the branch below.
                event = event.event
            }
            when (event) {
                is MediaEvent.Session -> return
                // Media events can arrive in any phase, so an engine rejection is only recorded
                // here and never fails the call.
                MediaEvent.IceConnected -> acceptedOrIgnore(engine.submit(CallEvent.IceConnected))
                MediaEvent.IceDisconnected -> acceptedOrIgnore(engine.submit(CallEvent.IceDisconnected))
                MediaEvent.DtlsReady -> acceptedOrIgnore(engine.submit(CallEvent.DtlsReady))
                MediaEvent.MediaActive -> {
                    acceptedOrIgnore(engine.submit(CallEvent.MediaActive(clock())))
                    // The media timer is cancelled only once the engine has actually reached
                    // CONNECTED.
                    if (engine.state.value.phase == CallPhase.CONNECTED) {
                        mediaTimeoutJob?.cancel()
                        diagnostics.record("CONNECTED", currentCallId)
                    }
                }
                is MediaEvent.LocalIceCandidate -> {
                    diagnostics.record("ICE_${event.candidateType.name}", currentCallId)
                    // Until the offer or answer is sent, candidates are queued, and flushLocalIce
                    // later sends them in order.
                    if (allowLocalIceSend) sendIce(event) else pendingLocalIce.add(event)
                }
                is MediaEvent.RemoteCandidateObserved -> diagnostics.record("REMOTE_ICE_${event.candidateType.name}", currentCallId)
                is MediaEvent.Stats -> diagnostics.record("MEDIA_STATS", currentCallId, mapOf("rttMs" to event.rttMs.toString(), "jitterMs" to event.jitterMs.toString(), "packetLossPercent" to event.packetLossPercent.toString(), "bitrateBps" to event.bitrateBps.toString(), "packetsSent" to event.packetsSent.toString(), "packetsReceived" to event.packetsReceived.toString(), "selectedLocalCandidateType" to event.selectedLocalCandidateType.toString(), "selectedRemoteCandidateType" to event.selectedRemoteCandidateType.toString()))
                is MediaEvent.Failed -> {
                    // Any reason that contains "ICE", ignoring case, maps to ICE_FAILED; for
                    // example "ice gathering failed" becomes ICE_FAILED. Any other reason becomes
                    // MEDIA_TIMEOUT.
                    val reason = if (event.reason.contains("ICE", ignoreCase = true)) CallFailureReason.ICE_FAILED else CallFailureReason.MEDIA_TIMEOUT
                    failAndCleanup(reason)
                }
            }
        }
    }

    private suspend fun applyRemoteAnswer(answer: String) {
        // Returns without effect before media is prepared, and for a second answer once the first
        // has been applied.
        if (!mediaPrepared || remoteSdpReady) return
        withTimeout(10_000) { media.applyAnswer(answer) }
        remoteSdpReady = true
        // Buffered candidates are applied right after the answer, before the engine hears
        // RemoteSdpInstalled.
        flushSelectedRemoteIce()
        accepted(engine.submit(CallEvent.RemoteSdpInstalled))
    }

    // Drains the whole queue. Candidates from devices other than the selected one are discarded,
    // not queued again; if no device is selected, none are applied.
    private suspend fun flushSelectedRemoteIce() {
        while (pendingRemoteIce.isNotEmpty()) {
            val (senderDeviceId, iceCandidate) = pendingRemoteIce.removeFirst()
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

    // Copies the local candidate's mid, line index and candidate string into an ICE_CANDIDATE
    // payload.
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

    // Sends the queued candidates oldest first until the queue is empty.
    private suspend fun flushLocalIce() {
        while (pendingLocalIce.isNotEmpty()) {
            val candidate = pendingLocalIce.removeFirst()
            sendIce(candidate)
        }
    }

    // Builds every in-call envelope from the current engine state. With no peer, call id or
    // session id registered it throws, so the engine must already hold the call. Blank or
    // self-addressed peers are rejected.
    internal suspend fun sendActive(type: CallSignalType, payload: JsonObject = JsonObject(emptyMap())) {
        val snapshot = engine.state.value
        val identity = localIdentity ?: identityProvider.currentIdentity().also { localIdentity = it }
        val peer = snapshot.peer ?: error("Calls V2 peer unavailable")
        val peerUserId = peer.userId
        val callId = snapshot.callId ?: error("Calls V2 call id unavailable")
        val sessionId = snapshot.sessionId ?: error("Calls V2 session id unavailable")
        require(peerUserId.isNotBlank()) { "CALL_TARGET_RESOLUTION_FAILED" }
        require(peerUserId != identity.userId) {
            "CALL_TARGET_RESOLUTION_FAILED: target_is_local_user"
        }
        // The recipient device is null for CALL_TAKEN, and otherwise the selected device, falling
        // back to the peer's device. Sequence numbers count up per call (0, 1, 2 and so on), and
        // expiry is the creation time plus signalTtlMs.
        val envelope = CallSignalEnvelope(
            messageId = UUID.randomUUID().toString(),
            callId = callId,
            sessionId = sessionId,
            senderUserId = identity.userId,
            senderDeviceId = identity.deviceId,
            recipientUserId = peerUserId,
            recipientDeviceId = if (type == CallSignalType.CALL_TAKEN) null else selectedRemoteDeviceId ?: peer.deviceId,
            sequenceNumber = signalSequenceMutex.withLock { nextSequence++ },
            createdAtEpochMs = clock(),
            expiresAtEpochMs = clock() + policy.signalTtlMs,
            messageType = type,
            payload = payload
        )
        // Sending is limited to 8 seconds; a timeout reaches the caller as
        // TimeoutCancellationException.
        withTimeout(8_000) {
            signaling.send(security.authenticateOutgoing(envelope))
        }
        // Recorded only after the send succeeds.
        diagnostics.record(type.name, callId)
    }

    // Builds the reply from the incoming invite instead of engine state, because the busy answer
    // is about a call other than the active one. It uses a fixed sequence number of 0, sends with
    // no timeout and queries the local identity fresh each time.
    private suspend fun sendBusy(invite: CallSignalEnvelope) {
        val local = identityProvider.currentIdentity()
        val now = clock()
        signaling.send(
            security.authenticateOutgoing(
                CallSignalEnvelope(
                    messageId = UUID.randomUUID().toString(),
                    callId = invite.callId,
                    sessionId = invite.sessionId,
                    senderUserId = local.userId,
                    senderDeviceId = local.deviceId,
                    recipientUserId = invite.senderUserId,
                    recipientDeviceId = invite.senderDeviceId,
                    sequenceNumber = 0L,
                    createdAtEpochMs = now,
                    expiresAtEpochMs = now + policy.signalTtlMs,
                    messageType = CallSignalType.CALL_BUSY
                )
            )
        )
    }

    // Signals beyond the per-call limit, 16 by default, are dropped. The map itself is capped at
    // preInviteBufferMaxCalls call ids; when a 17th call id is added, the call id inserted first
    // is evicted.
    private fun bufferPreInvite(envelope: CallSignalEnvelope) {
        val queue = preInviteSignals.getOrPut(envelope.callId) { mutableListOf() }
        if (queue.size < policy.preInviteBufferLimit) queue += envelope
        // Drop the oldest calls once too many are buffered.
        while (preInviteSignals.size > preInviteBufferMaxCalls) {
            preInviteSignals.remove(preInviteSignals.keys.first())
        }
    }

    // After the delay, this acts only if the same call and session are still in a ringing phase.
    // It then sends CALL_TIMEOUT on a best-effort basis and fails the call.
    private fun scheduleRingTimeout(callId: String, sessionId: String) {
        ringTimeoutJob?.cancel()
        ringTimeoutJob = scope.launch {
            sleep(policy.ringTimeoutMs)
            operationMutex.withLock {
                val current = engine.state.value
                // A timer left over from an earlier call finds a different call or session here
                // and does nothing.
                if (current.callId != callId || current.sessionId != sessionId) return@withLock
                if (current.phase !in setOf(
                        CallPhase.OUTGOING_RINGING,
                        CallPhase.INCOMING_RINGING,
                        CallPhase.ANSWERING
                    )
                ) {
                    return@withLock
                }
                runCatching {
                    sendActive(CallSignalType.CALL_TIMEOUT)
                }
                // failAndCleanup runs inside this job; cleanupMediaAndTimers recognizes the job
                // and does not cancel it.
                failAndCleanup(CallFailureReason.CALL_TIMEOUT)
            }
        }
    }

    // Starting the media timer also cancels the ring timer, because the call has moved past
    // ringing.
    private fun scheduleMediaTimeout(callId: String, sessionId: String) {
        ringTimeoutJob?.cancel()
        mediaTimeoutJob?.cancel()
        mediaTimeoutJob = scope.launch {
            sleep(policy.mediaTimeoutMs)
            operationMutex.withLock {
                val current = engine.state.value
                if (current.callId != callId || current.sessionId != sessionId) return@withLock
                // The call fails only when it is still CONNECTING once the delay has passed.
                if (current.phase == CallPhase.CONNECTED || current.phase != CallPhase.CONNECTING) return@withLock
                failAndCleanup(CallFailureReason.MEDIA_TIMEOUT)
            }
        }
    }

    private suspend fun finishLocal(sendEnd: Boolean) {
        val snapshot = engine.state.value
        // The session is recorded as ended even when the phase is ENDING, so late signals for it
        // are ignored.
        rememberEnded(callId = snapshot.callId, sessionId = snapshot.sessionId)
        // Returns without further work when the phase is already ENDING.
        if (snapshot.phase == CallPhase.ENDING) {
            return
        }

        acceptedOrIgnore(engine.submit(CallEvent.EndRequested(nowEpochMs = clock())))
        cleanupMediaAndTimers()

        // CALL_END is sent at most once per call, and a send failure never stops local teardown.
        if (sendEnd && !endingSignalSent) {
            endingSignalSent = true
            runCatching { sendActive(CallSignalType.CALL_END) }
        }

        // EndCompleted and ResetToIdle are submitted in that order and only then are per-call
        // fields cleared, so the engine is idle before any flag resets.
        acceptedOrIgnore(engine.submit(CallEvent.EndCompleted(nowEpochMs = clock())))
        acceptedOrIgnore(engine.submit(CallEvent.ResetToIdle))
        resetEphemeralState()
    }

    // Handles the peer's CALL_END. Nothing is sent back, and RemoteEnded replaces the local
    // EndRequested step.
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
        // The call id is read before the Fail transition is submitted, so the FAILED record
        // carries the id the call had.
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
        // Identity comparison with the current job skips only the timer that is running this
        // cleanup.
        ringTimeoutJob?.let { if (it !== job) it.cancel() }
        mediaTimeoutJob?.let { if (it !== job) it.cancel() }
        ringTimeoutJob = null
        mediaTimeoutJob = null
        // Any exception from closing media is swallowed, so teardown always finishes.
        runCatching { media.close() }
        mediaPrepared = false
    }

    // Clears only per-call data. endedSessions, preInviteSignals and the collector jobs outlive
    // calls.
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
        // Without both ids there is nothing to record.
        if (callId == null || sessionId == null) return
        // Ending a call also drops any signals buffered for it before its invite.
        endedSessions += "$callId|$sessionId"; preInviteSignals.remove(callId)
        while (endedSessions.size > 256) endedSessions.remove(endedSessions.first())
    }

    // Used where the call cannot continue: any result other than Accepted throws
    // IllegalStateException.
    private fun accepted(result: TransitionResult) {
        if (result !is TransitionResult.Accepted) error("Calls V2 invalid transition: $result")
    }

    // Records only Rejected results; every other result passes without any record.
    private fun acceptedOrIgnore(result: TransitionResult) {
        if (result is TransitionResult.Rejected) {
            diagnostics.record(
                "TRANSITION_IGNORED",
                result.current.callId,
                mapOf("reason" to result.reason),
            )
        }
    }

    /**
     * Tells the peer that the outgoing call being set up is over, so its side stops ringing before
     * the local session is failed.
     */
    private suspend fun awaitBackendCleanup() {
        sendActive(CallSignalType.CALL_END)
    }

    /**
     * Tells the peer that the call being answered is over, so its side stops waiting for the
     * answer before the local session is failed.
     */
    private suspend fun awaitCallAnswered() {
        sendActive(CallSignalType.CALL_END)
    }
}
