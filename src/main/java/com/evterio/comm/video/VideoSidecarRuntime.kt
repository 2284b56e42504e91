/*
 * Runs a WebRTC video session on top of a voice call that the voice runtime already owns. It waits
 * for the voice runtime to publish a call id, session id and peer, binds a lease to them, and then
 * drives a VideoPeerSidecar through invite, offer/answer and ICE, using a Supabase-backed
 * signaling client. Incoming signals go through acceptSignal. Those that do not yet match the
 * voice call are parked in the pending fields, and a collector on the voice state replays them
 * once they match, or tears video down when the voice phase calls for it. Calls on the peer and
 * its creation or disposal are serialized by sessionMutex. Progress reaches the UI through one
 * StateFlow whose phase, readiness flags and lastProgressAtEpochMs are written by many coroutines
 * and peer callbacks. ensureStarted must run before any signal is received; it is idempotent.
 */
package com.evterio.comm.video

import android.content.Context
import com.evterio.comm.calls.api.CallDirection
import com.evterio.comm.calls.integration.CallsV2Runtime
import com.evterio.comm.calls.integration.CommsCallIdentityProvider
import com.evterio.comm.calls.media.AuthenticatedTurnProvider
import com.evterio.comm.calls.state.CallSnapshot
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory

/**
 * Hilt provides a single instance, so the signaling subscription, the EGL context, the lease and
 * the published state are shared by every caller.
 */
@Singleton
class VideoSidecarRuntime @Inject constructor(
    @ApplicationContext context: Context,
    account: SupabaseClient,
    private val identityProvider: CommsCallIdentityProvider,
    private val voiceRuntime: CallsV2Runtime,
    diagnostics: SafeDiagnostics,
) {
    /**
     * Holding the application context keeps this long-lived singleton from referencing a
     * shorter-lived context.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob means one failing launched coroutine does not cancel the voice-state
     * collector, the signal collector or other in-flight operations.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val signaling = SupabaseVideoSignalingClient(account, identityProvider)
    /**
     * The relay flag is read through the lambda each time, so a peer uses the voice runtime's
     * relay setting at the moment it is prepared.
     */
    private val turnProvider = AuthenticatedTurnProvider(account, identityProvider) {
        voiceRuntime.relayOnly.value
    }
    private val flight = VideoFlightRecorder(diagnostics)
    /**
     * Methods whose names end in Locked expect this mutex to be held by their caller; it guards
     * peer creation, use and disposal.
     */
    internal val sessionMutex = Mutex()
    /**
     * Used only by ensureStarted, so that starting signaling and launching the collector happen
     * once.
     */
    private val startMutex = Mutex()
    /**
     * Holds the current VideoSessionBinding. sendSignal and preparePeerLocked fail with
     * VIDEO_BINDING_MISSING when it is empty.
     */
    internal val lease = VideoSessionLease()
    /**
     * Never reset by disposeVideoLocked, so sequence numbers keep rising across successive calls.
     */
    private val sequence = AtomicLong(0)
    /**
     * One EGL context shared by the encoder and decoder factories, every peer, and any renderer
     * that reads eglContext.
     */
    private val eglBase = EglBase.create()

    /**
     * Read and written only while startMutex is held.
     */
    private var started = false
    /**
     * Built lazily by ensureVideoFactory and not cleared on dispose, so later sessions reuse it.
     */
    private var factory: PeerConnectionFactory? = null
    private var peer: VideoPeerSidecar? = null
    /**
     * A single slot: a newer unmatched invite replaces an older one.
     */
    @Volatile
    private var pendingInvite: VideoSignalEnvelope? = null
    /**
     * Also the handoff to completeIncomingVideoAnswer, which polls this field until an offer for
     * its binding shows up.
     */
    @Volatile
    internal var pendingOffer: VideoSignalEnvelope? = null
    /**
     * Keyed by sender device, so each device keeps only its latest parked answer.
     */
    private val pendingAnswers = ConcurrentHashMap<String, VideoSignalEnvelope>()
    /**
     * ICE candidates that arrived before a binding or a peer existed, deduplicated by messageId
     * and drained when a peer is prepared.
     */
    private val pendingIce = CopyOnWriteArrayList<VideoSignalEnvelope>()
    /**
     * Set when a call starts or is answered, checked by setCameraEnabled, and cleared on dispose.
     */
    private var cameraPermissionGranted = false

    private val mutableState = MutableStateFlow(VideoSidecarState())
    val state: StateFlow<VideoSidecarState> = mutableState.asStateFlow()
    /**
     * Exposes the voice runtime's state as it is, with no video-specific mapping.
     */
    val voiceState: StateFlow<CallSnapshot> = voiceRuntime.state

    /**
     * This collector runs for the lifetime of the singleton. Every voice snapshot either disposes
     * video or replays parked signals. Errors mark the state FAILED while collection continues,
     * and only cancellation stops it.
     */
    init {
        scope.launch {
            voiceRuntime.state.collect { snapshot ->
                if (VideoSessionPolicy.shouldDisposeForVoicePhase(snapshot.phase)) {
                    // resetToIdle is true here, so ending the voice call returns video state to
                    // its defaults rather than to VIDEO_ENDED.
                    sessionMutex.withLock { disposeVideoLocked(true) }
                } else {
                    try {
                        // Replaying on every snapshot delivers signals that were parked before the
                        // voice call exposed its call id, session id and peer.
                        replayPendingIfBound(snapshot)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (error: Throwable) {
                        setError(error)
                    }
                }
            }
        }
    }

    val eglContext: EglBase.Context
        get() = eglBase.eglBaseContext

    /**
     * Each received signal is handled inside its own try, so one bad signal marks FAILED without
     * ending the collector. acceptSignal calls back into ensureStarted, which returns at once
     * because started is already set.
     */
    suspend fun ensureStarted() {
        startMutex.withLock {
            if (started) return
            signaling.start()
            started = true
            // The collector is launched in the class scope, so it outlives the coroutine that
            // first called ensureStarted.
            scope.launch {
                signaling.incoming.collect { signal ->
                    try {
                        acceptSignal(signal)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (error: Throwable) {
                        setError(error)
                    }
                }
            }
        }
    }

    /**
     * Steps run in this order: reset any old session, publish WAITING_FOR_VOICE_BINDING, ask voice
     * to dial, wait up to 15 s for an outgoing voice snapshot with this peer and a peer device,
     * bind, send the invite, prepare the peer, then send the offer. The answer comes back later
     * through handleBoundSignal.
     */
    fun startOutgoingVideo(peerUserId: String, peerName: String, cameraAllowed: Boolean) {
        scope.launch {
            try {
                ensureStarted()
                // Disposing first keeps the peer, lease or parked signals of a previous call from
                // being bound to this one.
                sessionMutex.withLock { disposeVideoLocked(true) }
                flight.beginOutgoing()
                // Stored before the long waits, so setCameraEnabled sees the permission during
                // negotiation.
                cameraPermissionGranted = cameraAllowed
                mutableState.value = VideoSidecarState(
                    phase = VideoSidecarPhase.WAITING_FOR_VOICE_BINDING,
                    peerUserId = peerUserId,
                    peerName = peerName.ifBlank { "AnonIncog contact" },
                    incoming = false,
                    lastProgressAtEpochMs = System.currentTimeMillis(),
                )
                voiceRuntime.requestStartOutgoing(peerUserId, peerName)
                val voice = awaitOutgoingVoiceBinding(peerUserId)
                val binding = bindingFrom(voice)
                // Lease and recorder are bound together under the lock, so signal handling never
                // sees one without the other.
                sessionMutex.withLock {
                    lease.bind(binding)
                    flight.bind(binding)
                    mutableState.value = mutableState.value.copy(
                        phase = VideoSidecarPhase.OUTGOING_INVITE,
                        callId = binding.callId,
                        sessionId = binding.sessionId,
                        lastProgressAtEpochMs = System.currentTimeMillis(),
                    )
                }
                // Must follow the bind, because sendSignal requires a lease and an exact voice
                // binding.
                sendSignal(
                    type = VideoSignalType.VIDEO_INVITE,
                    payload = buildJsonObject { put("requested", true) },
                )
                sessionMutex.withLock {
                    preparePeerLocked(cameraAllowed)
                }
                // The lock is taken again here, so a dispose that runs between the two blocks
                // leaves peer null. requireNotNull then throws "Required value was null.", which
                // setError reports as VIDEO_UNAVAILABLE.
                val offer = sessionMutex.withLock {
                    requireNotNull(peer).createOffer()
                }
                sendSignal(
                    type = VideoSignalType.VIDEO_OFFER,
                    payload = buildJsonObject { put("sdp", offer) },
                )
                markNegotiating()
            } catch (cancelled: CancellationException) {
                // TimeoutCancellationException is a CancellationException. Without this check, a
                // 15 s voice-binding timeout would end the coroutine silently. Its message
                // contains lowercase text, so it is reported as VIDEO_UNAVAILABLE.
                if (cancelled !is TimeoutCancellationException) throw cancelled
                setError(cancelled)
            } catch (error: Throwable) {
                setError(error)
            }
        }
    }

    /**
     * Returns true at once if the state already shows this incoming video. Otherwise it waits up
     * to timeoutMs (1250 ms by default) and turns a timeout into false. The wait checks only
     * incoming and the two ids, not the phase set used by isIncomingVideo.
     */
    suspend fun hydrateIncoming(callId: String, sessionId: String, timeoutMs: Long = 1250L): Boolean {
        ensureStarted()
        if (isIncomingVideo(callId, sessionId)) return true
        return withTimeoutOrNull(timeoutMs) {
            state.filter { it.incoming && it.callId == callId && it.sessionId == sessionId }.first()
            true
        } ?: false
    }

    /**
     * FAILED, VIDEO_ENDED and the waiting phases all return false, even when both ids match.
     */
    fun isIncomingVideo(callId: String, sessionId: String): Boolean {
        val current = state.value
        return current.incoming &&
            current.callId == callId &&
            current.sessionId == sessionId &&
            current.phase in setOf(
                VideoSidecarPhase.INCOMING_INVITE,
                VideoSidecarPhase.NEGOTIATING,
                VideoSidecarPhase.ACTIVE,
            )
    }

    /**
     * Throws IllegalStateException to the caller, not through setError, unless an incoming invite
     * is pending. The explicitVideoAnswer flag it sets is what completeIncomingVideoAnswer
     * requires.
     */
    fun markIncomingVideoAnswered() {
        val current = state.value
        check(current.incoming && current.phase == VideoSidecarPhase.INCOMING_INVITE) { "VIDEO_INCOMING_NOT_PENDING" }
        mutableState.value = current.copy(
            explicitVideoAnswer = true,
            lastProgressAtEpochMs = System.currentTimeMillis(),
        )
        flight.record("VIDEO_ANSWER_USER_ACCEPTED")
        voiceRuntime.requestAnswer()
    }

    /**
     * Runs after markIncomingVideoAnswered. It waits up to 15 s for the voice call to be answered
     * with the same ids and peer device, then up to 5 s for a matching offer, answers it under the
     * lock, and sends ACCEPT and ANSWER.
     */
    fun completeIncomingVideoAnswer(cameraAllowed: Boolean) {
        scope.launch {
            try {
                val current = state.value
                check(current.incoming && current.explicitVideoAnswer) { "VIDEO_EXPLICIT_ANSWER_REQUIRED" }
                cameraPermissionGranted = cameraAllowed
                val binding = requireNotNull(lease.current()) { "VIDEO_BINDING_MISSING" }
                awaitAnsweredVoiceBinding(binding)
                // Wait for the caller's offer that belongs to this binding.
                val offerSignal = withTimeout(5_000L) {
                    var signal = pendingOffer
                    while (signal == null || !matchesBinding(signal, binding)) {
                        delay(50L)
                        signal = pendingOffer
                    }
                    signal
                }
                val answerCameraAllowed = VideoSessionPolicy.cameraCaptureAllowed(
                    incoming = true,
                    explicitVideoAnswer = true,
                    cameraPermissionGranted = cameraAllowed,
                )
                val answer = sessionMutex.withLock {
                    preparePeerLocked(answerCameraAllowed)
                    // A missing or non-string sdp throws VIDEO_OFFER_SDP_MISSING. That message
                    // fits setError's pattern, so it is recorded as VIDEO_FAILED_OFFER_SDP_MISSING
                    // and the user sees the generic unavailable text.
                    val offer = checkNotNull(offerSignal.payload["sdp"]?.jsonPrimitive?.contentOrNull) {
                        "VIDEO_OFFER_SDP_MISSING"
                    }
                    requireNotNull(peer).acceptOfferAndCreateAnswer(offer)
                }
                // The field is cleared only if it still holds the offer just answered, so a newer
                // offer that arrived meanwhile is kept.
                if (pendingOffer?.messageId == offerSignal.messageId) pendingOffer = null
                // ACCEPT is sent before ANSWER. The caller's handleBoundSignal moves to
                // NEGOTIATING on ACCEPT and applies the SDP on ANSWER.
                sendSignal(VideoSignalType.VIDEO_ACCEPT, buildJsonObject { put("accepted", true) })
                sendSignal(VideoSignalType.VIDEO_ANSWER, buildJsonObject { put("sdp", answer) })
                // sdpComplete is set because both descriptions are now applied on this side;
                // ACTIVE still needs the connection and remote-frame flags.
                mutableState.value = mutableState.value.copy(
                    phase = VideoSidecarPhase.NEGOTIATING,
                    cameraEnabled = answerCameraAllowed,
                    sdpComplete = true,
                    lastProgressAtEpochMs = System.currentTimeMillis(),
                )
                maybeMarkVideoActive()
            } catch (cancelled: CancellationException) {
                if (cancelled !is TimeoutCancellationException) throw cancelled
                setError(cancelled)
            } catch (error: Throwable) {
                setError(error)
            }
        }
    }

    /**
     * The reject signal is sent while the lease is still bound, since sendSignal fails once it is
     * disposed. A send failure is swallowed by runCatching, so voice is still rejected and video
     * is still disposed to VIDEO_ENDED.
     */
    fun rejectIncomingVideo() {
        scope.launch {
            runCatching {
                sendSignal(VideoSignalType.VIDEO_REJECT, buildJsonObject { put("accepted", false) })
            }
            voiceRuntime.requestReject()
            sessionMutex.withLock { disposeVideoLocked(false) }
        }
    }

    /**
     * Same order as rejectIncomingVideo: a best-effort VIDEO_END, then ending voice, then disposal
     * that keeps the ids in state with phase VIDEO_ENDED.
     */
    fun endCall() {
        scope.launch {
            runCatching {
                sendSignal(VideoSignalType.VIDEO_END, buildJsonObject { put("reason", "local_end") })
            }
            voiceRuntime.requestEnd()
            sessionMutex.withLock { disposeVideoLocked(false) }
        }
    }

    /**
     * Audio controls go straight to the voice runtime; video keeps no audio state.
     */
    fun toggleMute() {
        voiceRuntime.requestToggleMute()
    }

    fun toggleSpeaker(): Boolean = voiceRuntime.toggleSpeaker()

    /**
     * Only the VIDEO_ONLY_ENABLE action needs the stored permission. Without it,
     * CAMERA_PERMISSION_REQUIRED maps to the camera-unavailable text. This catch also catches
     * cancellation and turns it into FAILED.
     */
    fun setCameraEnabled(enabled: Boolean) {
        scope.launch {
            try {
                val action = VideoSessionPolicy.cameraAction(enabled)
                check(action != VideoCameraAction.VIDEO_ONLY_ENABLE || cameraPermissionGranted) { "CAMERA_PERMISSION_REQUIRED" }
                // With no peer this does nothing, but the state update and the signal below still
                // run. Without a lease, sendSignal throws VIDEO_BINDING_MISSING.
                sessionMutex.withLock { peer?.setCameraEnabled(enabled) }
                mutableState.value = mutableState.value.copy(
                    cameraEnabled = enabled,
                    localVideoReady = if (enabled) mutableState.value.localVideoReady else false,
                    lastProgressAtEpochMs = System.currentTimeMillis(),
                )
                sendSignal(VideoSignalType.VIDEO_CAMERA_STATE, buildJsonObject { put("enabled", enabled) })
            } catch (error: Throwable) {
                setError(error)
            }
        }
    }

    /**
     * Camera switching and the sink methods below are fire-and-forget under the lock. A sink added
     * while no peer exists is not remembered for a later peer.
     */
    fun switchCamera() {
        scope.launch { sessionMutex.withLock { peer?.switchCamera() } }
    }

    fun addLocalSink(sink: org.webrtc.VideoSink) {
        scope.launch { sessionMutex.withLock { peer?.addLocalSink(sink) } }
    }

    fun removeLocalSink(sink: org.webrtc.VideoSink) {
        scope.launch { sessionMutex.withLock { peer?.removeLocalSink(sink) } }
    }

    fun addRemoteSink(sink: org.webrtc.VideoSink) {
        scope.launch { sessionMutex.withLock { peer?.addRemoteSink(sink) } }
    }

    fun removeRemoteSink(sink: org.webrtc.VideoSink) {
        scope.launch { sessionMutex.withLock { peer?.removeRemoteSink(sink) } }
    }

    /**
     * A signal addressed to another user, or to another device when it names one, is dropped.
     * Otherwise it is parked if the voice call does not match yet, or handled at once.
     */
    internal suspend fun acceptSignal(signal: VideoSignalEnvelope) {
        ensureStarted()
        val identity = identityProvider.currentIdentity()
        if (signal.recipientUserId != identity.userId) return
        if (signal.recipientDeviceId != null && signal.recipientDeviceId != identity.deviceId) return
        val voice = voiceRuntime.state.value
        if (!signalMatchesVoice(signal, voice)) {
            // Keep unexpired signals until the voice call they belong to is bound.
            if (signal.expiresAtEpochMs > System.currentTimeMillis()) {
                when (signal.messageType) {
                    VideoSignalType.VIDEO_INVITE -> pendingInvite = signal
                    VideoSignalType.VIDEO_OFFER -> pendingOffer = signal
                    VideoSignalType.VIDEO_ANSWER -> {
                        // Once 16 answers are parked, further answers are dropped, including new
                        // answers from devices already in the map.
                        if (pendingAnswers.size < 16) pendingAnswers[signal.senderDeviceId] = signal
                    }
                    VideoSignalType.VIDEO_ICE -> if (pendingIce.none { it.messageId == signal.messageId }) pendingIce.add(signal)
                    else -> Unit
                }
            }
            return
        }
        handleBoundSignal(signal, voice)
    }

    /**
     * The first matching signal of any type creates the binding from the voice snapshot and the
     * signal's sender when no lease exists. This is how the incoming side binds. Callers pass only
     * snapshots for which signalMatchesVoice held, so the voice ids are present.
     */
    private suspend fun handleBoundSignal(signal: VideoSignalEnvelope, voice: CallSnapshot) {
        val identity = identityProvider.currentIdentity()
        val existingBinding = lease.current()
        val binding = existingBinding ?: VideoSessionBinding(
            callId = requireNotNull(voice.callId),
            sessionId = requireNotNull(voice.sessionId),
            localUserId = identity.userId,
            localDeviceId = identity.deviceId,
            peerUserId = signal.senderUserId,
            peerDeviceId = signal.senderDeviceId,
        ).also { lease.bind(it) }
        // With an existing lease, a signal from a different peer device than the bound one is
        // ignored.
        if (!matchesBinding(signal, binding)) return
        // The incoming recording starts only when this call created the binding; the outgoing side
        // started its recording in startOutgoingVideo.
        if (existingBinding == null) {
            flight.beginIncoming(binding.callId, binding.sessionId)
            flight.bind(binding)
        }
        recordSignalReceived(signal.messageType)
        when (signal.messageType) {
            VideoSignalType.VIDEO_INVITE -> {
                if (pendingInvite?.messageId == signal.messageId) pendingInvite = null
                // Replaces the whole state, so flags and any error from an earlier session start
                // fresh.
                mutableState.value = VideoSidecarState(
                    phase = VideoSidecarPhase.INCOMING_INVITE,
                    callId = binding.callId,
                    sessionId = binding.sessionId,
                    peerUserId = binding.peerUserId,
                    peerName = voice.peer?.displayName ?: "AnonIncog contact",
                    incoming = true,
                    lastProgressAtEpochMs = System.currentTimeMillis(),
                )
            }
            VideoSignalType.VIDEO_OFFER -> {
                // Only stored here; completeIncomingVideoAnswer consumes it after the user
                // answers.
                pendingOffer = signal
                touchProgress()
            }
            VideoSignalType.VIDEO_ANSWER -> {
                pendingAnswers.remove(signal.senderDeviceId)
                val answer = checkNotNull(signal.payload["sdp"]?.jsonPrimitive?.contentOrNull) {
                    "VIDEO_ANSWER_SDP_MISSING"
                }
                // An answer that arrives before a peer exists throws VIDEO_PEER_NOT_READY, which
                // is recorded as VIDEO_FAILED_PEER_NOT_READY.
                sessionMutex.withLock {
                    requireNotNull(peer) { "VIDEO_PEER_NOT_READY" }.applyAnswer(answer)
                }
                mutableState.value = mutableState.value.copy(phase = VideoSidecarPhase.NEGOTIATING, sdpComplete = true, lastProgressAtEpochMs = System.currentTimeMillis())
                maybeMarkVideoActive()
            }
            VideoSignalType.VIDEO_ICE -> applyIceSignal(signal)

            VideoSignalType.VIDEO_ACCEPT -> markNegotiating()
            VideoSignalType.VIDEO_CAMERA_STATE -> {
                // An absent or non-boolean enabled value is read as a disabled remote camera.
                val enabled = signal.payload["enabled"]?.jsonPrimitive?.booleanOrNull ?: false
                mutableState.value = mutableState.value.copy(remoteCameraEnabled = enabled, lastProgressAtEpochMs = System.currentTimeMillis())
            }
            // A remote reject or end leaves state in VIDEO_ENDED with the ids kept, unlike the
            // idle reset used when voice ends.
            VideoSignalType.VIDEO_REJECT -> sessionMutex.withLock { disposeVideoLocked(false) }
            VideoSignalType.VIDEO_END -> sessionMutex.withLock { disposeVideoLocked(false) }
        }
    }

    /**
     * Replays parked signals in a fixed order: invite, offer, answers, then ICE, keeping only
     * those that match this snapshot. The offer stays parked after replay and handled ICE is
     * removed. The first exception stops the remaining replays and reaches the caller.
     */
    internal suspend fun replayPendingIfBound(snapshot: CallSnapshot) {
        listOfNotNull(pendingInvite, pendingOffer).plus(pendingAnswers.values).plus(pendingIce)
            .filter { signalMatchesVoice(it, snapshot) }
            .forEach { handleBoundSignal(it, snapshot) }
    }

    /**
     * Caller must hold sessionMutex. If a peer already exists this returns early, so a second
     * call's cameraAllowed is ignored. Peer callbacks update the state flow without taking the
     * lock.
     */
    private suspend fun preparePeerLocked(cameraAllowed: Boolean) {
        if (peer != null) return
        val binding = requireNotNull(lease.current()) { "VIDEO_BINDING_MISSING" }
        check(VideoSessionPolicy.exactVoiceBinding(voiceRuntime.state.value, binding)) { "VIDEO_VOICE_BINDING_LOST" }
        val turn = turnProvider.currentPolicy()
        val peerFactory = ensureVideoFactory()
        val createdPeer = VideoPeerSidecar(
            appContext = appContext,
            factory = peerFactory,
            eglContext = eglBase.eglBaseContext,
            binding = binding,
            iceServers = turn.servers,
            relayOnly = turn.relayOnly,
            onLocalIce = { candidate: IceCandidate ->
                scope.launch {
                    // Each local candidate is sent in its own coroutine, and a failed send is
                    // dropped.
                    runCatching {
                        sendSignal(
                            VideoSignalType.VIDEO_ICE,
                            buildJsonObject {
                                put("candidate", candidate.sdp)
                                put("sdpMid", candidate.sdpMid)
                                put("sdpMLineIndex", candidate.sdpMLineIndex)
                            },
                        )
                    }
                }
            },
            onDiagnostic = ::recordPeerDiagnostic,
            onLocalFirstFrame = {
                mutableState.value = mutableState.value.copy(localVideoReady = true, lastProgressAtEpochMs = System.currentTimeMillis())
                maybeMarkVideoActive()
            },
            onRemoteTrackAvailable = {
                mutableState.value = mutableState.value.copy(remoteTrackAvailable = true, lastProgressAtEpochMs = System.currentTimeMillis())
                maybeMarkVideoActive()
            },
            onRemoteFirstFrame = {
                mutableState.value = mutableState.value.copy(
                    remoteVideoReady = true,
                    lastProgressAtEpochMs = System.currentTimeMillis(),
                )
                maybeMarkVideoActive()
            },
            onPeerConnectionState = { connectionState: PeerConnection.PeerConnectionState ->
                val connected = connectionState == PeerConnection.PeerConnectionState.CONNECTED
                mutableState.value = mutableState.value.copy(
                    peerConnected = connected,
                    phase = if (connected) mutableState.value.phase else if (mutableState.value.phase == VideoSidecarPhase.ACTIVE) VideoSidecarPhase.NEGOTIATING else mutableState.value.phase,
                    lastProgressAtEpochMs = System.currentTimeMillis(),
                )
                maybeMarkVideoActive()
            },
            onPeerFailure = { code -> setError(IllegalStateException(code)) },
        )
        // Reset before prepare starts the camera, whose first frame (onLocalFirstFrame, reported
        // once per capture start) may arrive before prepare returns.
        mutableState.value = mutableState.value.copy(
            cameraEnabled = cameraAllowed,
            localVideoReady = false,
            lastProgressAtEpochMs = System.currentTimeMillis(),
        )
        // peer is assigned only after prepare returns, so if prepare throws, peer stays null and
        // the next call tries again.
        createdPeer.prepare(cameraAllowed)
        peer = createdPeer
        // Applies ICE that was parked before the peer existed; each applied candidate is removed
        // from pendingIce.
        pendingIce.filter { matchesBinding(it, binding) }.forEach { applyIceSignalToPeerLocked(it, createdPeer, binding) }
    }

    private fun ensureVideoFactory(): PeerConnectionFactory {
        factory?.let { return it }
        // The two true flags are WebRTC's Intel VP8 and H.264 high-profile encoder options. Both
        // factories share the class EGL context.
        return PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
            .also { factory = it }
    }

    /**
     * Needs a lease and a matching sender. The peer is read under the lock, but the candidate is
     * applied after the lock is released.
     */
    private suspend fun applyIceSignal(signal: VideoSignalEnvelope) {
        val binding = lease.current() ?: return
        if (!matchesBinding(signal, binding)) return
        val currentPeer = sessionMutex.withLock { peer }
        if (currentPeer == null) {
            if (pendingIce.none { it.messageId == signal.messageId }) pendingIce.add(signal)
        } else {
            applyIceSignalToPeerLocked(signal, currentPeer, binding)
        }
    }

    /**
     * Needs a string candidate and an integer sdpMLineIndex. If either is missing, the call
     * returns before the removeIf, so that signal stays parked until dispose.
     */
    private fun applyIceSignalToPeerLocked(
        signal: VideoSignalEnvelope,
        currentPeer: VideoPeerSidecar,
        binding: VideoSessionBinding,
    ) {
        if (!matchesBinding(signal, binding)) return
        val candidate = signal.payload["candidate"]?.jsonPrimitive?.contentOrNull ?: return
        // A JSON null sdpMid becomes null, matching what onLocalIce writes when candidate.sdpMid
        // is null.
        val sdpMid = signal.payload["sdpMid"]?.takeUnless { it is JsonNull }?.jsonPrimitive?.contentOrNull
        val sdpMLineIndex = signal.payload["sdpMLineIndex"]?.jsonPrimitive?.intOrNull ?: return
        currentPeer.addRemoteIce(sdpMid, sdpMLineIndex, candidate)
        pendingIce.removeIf { it.messageId == signal.messageId }
    }

    /**
     * Each signal gets a fresh UUID, the next shared sequence number and a 90 s lifetime. A signal
     * created at T expires at T + 90000. The recipient device comes from the current voice
     * snapshot first and falls back to the binding.
     */
    internal suspend fun sendSignal(type: VideoSignalType, payload: JsonObject) {
        val binding = requireNotNull(lease.current()) { "VIDEO_BINDING_MISSING" }
        check(VideoSessionPolicy.exactVoiceBinding(voiceRuntime.state.value, binding)) { "VIDEO_VOICE_BINDING_LOST" }
        val now = System.currentTimeMillis()
        val signal = VideoSignalEnvelope(
            messageId = UUID.randomUUID().toString(),
            callId = binding.callId,
            sessionId = binding.sessionId,
            senderUserId = binding.localUserId,
            senderDeviceId = binding.localDeviceId,
            recipientUserId = binding.peerUserId,
            recipientDeviceId = voiceRuntime.state.value.peer?.deviceId ?: binding.peerDeviceId,
            sequenceNumber = sequence.incrementAndGet(),
            createdAtEpochMs = now,
            expiresAtEpochMs = now + SIGNAL_TTL_MS,
            messageType = type,
            payload = payload,
        )
        // A false result from the signaling client becomes VIDEO_SIGNAL_SEND_REJECTED.
        check(signaling.send(signal)) { "VIDEO_SIGNAL_SEND_REJECTED" }
        recordSignalSent(type)
    }

    /**
     * Requires a known peer device and an outgoing direction, so the binding built from this
     * snapshot always names the peer device.
     */
    private suspend fun awaitOutgoingVoiceBinding(peerUserId: String): CallSnapshot {
        return withTimeout(15_000L) {
            voiceRuntime.state.filter { snapshot ->
                snapshot.callId != null &&
                    snapshot.sessionId != null &&
                    snapshot.peer?.userId == peerUserId &&
                    snapshot.peer?.deviceId != null &&
                    snapshot.direction == CallDirection.OUTGOING &&
                    !VideoSessionPolicy.shouldDisposeForVoicePhase(snapshot.phase)
            }.first()
        }
    }

    /**
     * A binding without a peer device can never match, so this wait times out after 15 s.
     */
    private suspend fun awaitAnsweredVoiceBinding(binding: VideoSessionBinding): CallSnapshot {
        return withTimeout(15_000L) {
            voiceRuntime.state.filter { snapshot ->
                VideoSessionPolicy.answeredVoicePhase(snapshot.phase) &&
                    snapshot.callId == binding.callId &&
                    snapshot.sessionId == binding.sessionId &&
                    snapshot.peer?.userId == binding.peerUserId &&
                    binding.peerDeviceId != null &&
                    snapshot.peer?.deviceId == binding.peerDeviceId
            }.first()
        }
    }

    private suspend fun bindingFrom(snapshot: CallSnapshot): VideoSessionBinding {
        val identity = identityProvider.currentIdentity()
        val peer = requireNotNull(snapshot.peer) { "VIDEO_PEER_MISSING" }
        return VideoSessionBinding(
            callId = requireNotNull(snapshot.callId),
            sessionId = requireNotNull(snapshot.sessionId),
            localUserId = identity.userId,
            localDeviceId = identity.deviceId,
            peerUserId = peer.userId,
            peerDeviceId = peer.deviceId,
        )
    }

    /**
     * Outgoing calls require the peer device and an exact sender device. Incoming calls may have
     * no peer device yet, and then a signal from any device of that user matches.
     */
    private fun signalMatchesVoice(signal: VideoSignalEnvelope, snapshot: CallSnapshot): Boolean {
        val callId = snapshot.callId ?: return false
        val sessionId = snapshot.sessionId ?: return false
        val peerUserId = snapshot.peer?.userId ?: return false
        val requiredDeviceId = snapshot.peer?.deviceId
        if (snapshot.direction == CallDirection.OUTGOING && requiredDeviceId == null) return false
        return signal.callId == callId &&
            signal.sessionId == sessionId &&
            signal.senderUserId == peerUserId &&
            (requiredDeviceId == null || requiredDeviceId == signal.senderDeviceId) &&
            !VideoSessionPolicy.shouldDisposeForVoicePhase(snapshot.phase)
    }

    /**
     * A binding with no peer device accepts any device of the bound peer user.
     */
    internal fun matchesBinding(signal: VideoSignalEnvelope, binding: VideoSessionBinding): Boolean =
        signal.callId == binding.callId &&
            signal.sessionId == binding.sessionId &&
            signal.senderUserId == binding.peerUserId &&
            (binding.peerDeviceId == null || signal.senderDeviceId == binding.peerDeviceId)

    /**
     * ICE is counted rather than logged per message, so the recorder is not flooded during
     * candidate exchange.
     */
    private fun recordSignalSent(type: VideoSignalType) {
        when (type) {
            VideoSignalType.VIDEO_INVITE -> flight.record("VIDEO_INVITE_SENT")
            VideoSignalType.VIDEO_OFFER -> flight.record("VIDEO_OFFER_SENT")
            VideoSignalType.VIDEO_ANSWER -> flight.record("VIDEO_ANSWER_SENT")
            VideoSignalType.VIDEO_ICE -> flight.count("LOCAL_ICE_SENT")
            else -> flight.record("${type.name}_SENT")
        }
        touchProgress()
    }

    private fun recordSignalReceived(type: VideoSignalType) {
        when (type) {
            VideoSignalType.VIDEO_INVITE -> flight.record("VIDEO_INVITE_RECEIVED")
            VideoSignalType.VIDEO_OFFER -> flight.record("VIDEO_OFFER_RECEIVED")
            VideoSignalType.VIDEO_ANSWER -> flight.record("VIDEO_ANSWER_RECEIVED")
            VideoSignalType.VIDEO_ICE -> flight.count("REMOTE_ICE_RECEIVED")
            else -> flight.record("${type.name}_RECEIVED")
        }
        touchProgress()
    }

    /**
     * The four ICE events are only counted; every other event is recorded with its detail.
     */
    internal fun recordPeerDiagnostic(event: String, detail: String?) {
        if (event == "REMOTE_ICE_REJECTED" || event == "REMOTE_ICE_ADDED" || event == "LOCAL_ICE_GENERATED" || event == "REMOTE_ICE_BUFFERED") {
            flight.count(event)
        } else {
            flight.record(event, detail)
        }
        if (event in PROGRESS_EVENTS) touchProgress()
    }

    /**
     * Sets NEGOTIATING whatever the current phase is.
     */
    private fun markNegotiating() {
        mutableState.value = mutableState.value.copy(
            phase = VideoSidecarPhase.NEGOTIATING,
            lastProgressAtEpochMs = System.currentTimeMillis(),
        )
    }

    /**
     * IDLE, VIDEO_ENDED and FAILED are skipped, so a finished session keeps the timestamp it had
     * when it stopped.
     */
    private fun touchProgress() {
        val current = mutableState.value
        if (current.phase !in setOf(VideoSidecarPhase.IDLE, VideoSidecarPhase.VIDEO_ENDED, VideoSidecarPhase.FAILED)) {
            mutableState.value = current.copy(lastProgressAtEpochMs = System.currentTimeMillis())
        }
    }

    /**
     * Records VIDEO_ACTIVE only on a change into ACTIVE. Because a dropped connection moves ACTIVE
     * back to NEGOTIATING, a reconnect records it again.
     */
    private fun maybeMarkVideoActive() {
        val current = mutableState.value
        if (
            VideoSessionPolicy.videoActive(
                current.sdpComplete,
                current.peerConnected,
                current.remoteTrackAvailable,
                current.remoteVideoReady,
            ) &&
            current.phase != VideoSidecarPhase.ACTIVE
        ) {
            mutableState.value = current.copy(
                phase = VideoSidecarPhase.ACTIVE,
                lastProgressAtEpochMs = System.currentTimeMillis(),
            )
            flight.record("VIDEO_ACTIVE")
        }
    }

    /**
     * Caller holds sessionMutex, and repeating the call is harmless. With resetToIdle the state
     * returns to defaults; otherwise the ids, peer name and error are kept, all media flags are
     * cleared and the phase becomes VIDEO_ENDED. The factory and the sequence counter survive.
     */
    internal fun disposeVideoLocked(resetToIdle: Boolean) {
        peer?.dispose()
        peer = null
        lease.dispose()
        pendingInvite = null
        pendingOffer = null
        pendingAnswers.clear()
        pendingIce.clear()
        cameraPermissionGranted = false
        mutableState.value = if (resetToIdle) {
            VideoSidecarState()
        } else {
            mutableState.value.copy(
                phase = VideoSidecarPhase.VIDEO_ENDED,
                cameraEnabled = false,
                remoteCameraEnabled = false,
                localVideoReady = false,
                remoteTrackAvailable = false,
                remoteVideoReady = false,
                sdpComplete = false,
                peerConnected = false,
            )
        }
    }

    /**
     * A message is used as the code only if it is 3–64 characters of uppercase letters, digits or
     * underscores; otherwise VIDEO_UNAVAILABLE is used. CAMERA_PERMISSION_REQUIRED is recorded as
     * VIDEO_FAILED_CAMERA_PERMISSION_REQUIRED. This sets FAILED without disposing the peer or the
     * lease.
     */
    internal fun setError(error: Throwable) {
        val code = error.message?.takeIf { Regex("[A-Z0-9_]{3,64}").matches(it) } ?: "VIDEO_UNAVAILABLE"
        flight.record("VIDEO_FAILED_${code.removePrefix("VIDEO_")}")
        val current = mutableState.value
        mutableState.value = current.copy(
            phase = VideoSidecarPhase.FAILED,
            peerConnected = false,
            lastProgressAtEpochMs = System.currentTimeMillis(),
            error = safeUserFailure(code),
        )
    }

    /**
     * Maps codes to one of three user texts. Any code not listed, including VIDEO_UNAVAILABLE,
     * gets the generic text.
     */
    private fun safeUserFailure(code: String): String = when (code) {
        "VIDEO_CAMERA_UNAVAILABLE", "CAMERA_PERMISSION_REQUIRED" -> "Camera unavailable · voice call continues"
        "VIDEO_PEER_CONNECTION_FAILED",
        "VIDEO_SET_LOCAL_OFFER_FAILED",
        "VIDEO_SET_REMOTE_OFFER_FAILED",
        "VIDEO_CREATE_ANSWER_FAILED",
        "VIDEO_SET_LOCAL_ANSWER_FAILED",
        "VIDEO_SET_REMOTE_ANSWER_FAILED",
        "VIDEO_REMOTE_ICE_REJECTED",
        "VIDEO_CREATE_OFFER_FAILED" -> "Video connection failed · voice call continues"
        else -> "Video unavailable · voice call continues"
    }

    private companion object {
        /**
         * The lifetime stamped on every outgoing signal; receivers park a signal only until it
         * expires.
         */
        const val SIGNAL_TTL_MS = 90_000L
        /**
         * Peer diagnostics in this set refresh lastProgressAtEpochMs as signs of progress.
         */
        val PROGRESS_EVENTS = setOf(
            "VIDEO_OFFER_CREATED",
            "REMOTE_OFFER_SET_STARTED",
            "REMOTE_OFFER_SET_SUCCESS",
            "VIDEO_ANSWER_CREATED",
            "REMOTE_ANSWER_SET_STARTED",
            "REMOTE_ANSWER_SET_SUCCESS",
            "LOCAL_CAMERA_CAPTURE_STARTED",
            "LOCAL_FIRST_FRAME",
            "LOCAL_ICE_GENERATED",
            "REMOTE_ICE_BUFFERED",
            "REMOTE_ICE_ADDED",
            "ICE_GATHERING_STATE",
            "ICE_CONNECTION_STATE",
            "PEER_CONNECTION_STATE",
            "REMOTE_ON_TRACK",
            "REMOTE_ON_ADD_TRACK",
            "REMOTE_TRACK_ENABLED",
            "REMOTE_SINK_ATTACHED",
            "REMOTE_FIRST_FRAME",
        )
    }
}
