/*
 * Runs one video-only WebRTC peer connection for a call. prepare builds the connection and a local
 * camera track, then the offer and answer methods drive SDP negotiation by suspending on observer
 * callbacks. Remote ICE candidates are queued until a remote description has been applied, then
 * flushed in arrival order. Local and remote sinks are kept in sets, so they attach whether they
 * arrive before or after the tracks exist, and one-shot probes report each side's first frame.
 * prepare must run before negotiation or ICE calls; dispose releases everything and resets the
 * flags so prepare can run again.
 */
package com.evterio.comm.video

import android.content.Context
import com.evterio.comm.calls.api.IceServerConfig
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Every outcome leaves through the constructor callbacks; onDiagnostic is internal so the SDP
 * observer classes can log through it.
 */
class VideoPeerSidecar(
    private val appContext: Context,
    private val factory: PeerConnectionFactory,
    private val eglContext: EglBase.Context,
    private val binding: VideoSessionBinding,
    private val iceServers: List<IceServerConfig>,
    private val relayOnly: Boolean,
    private val onLocalIce: (IceCandidate) -> Unit,
    internal val onDiagnostic: (String, String) -> Unit,
    private val onLocalFirstFrame: () -> Unit,
    private val onRemoteTrackAvailable: () -> Unit,
    private val onRemoteFirstFrame: () -> Unit,
    private val onPeerConnectionState: (PeerConnection.PeerConnectionState) -> Unit,
    private val onPeerFailure: (String) -> Unit) {
    /**
     * Null until prepare succeeds and again after dispose; requirePeer turns a null here into an
     * IllegalArgumentException.
     */
    private var peer: PeerConnection? = null
    private var source: VideoSource? = null
    private var localTrack: VideoTrack? = null
    private var remoteTrack: VideoTrack? = null
    /**
     * Id of the single adopted remote video track; once set, other remote video tracks are ignored
     * until dispose clears it.
     */
    private var remoteTrackId: String? = null
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    /**
     * captureStarted tracks whether the capturer is running, while captureInitialized records that
     * initialize has run, because the capturer is initialized once but can be started and stopped
     * many times.
     */
    private var captureStarted = false
    private var captureInitialized = false
    /**
     * Set only after a setRemoteDescription succeeds; decides whether addRemoteIce buffers or
     * applies a candidate.
     */
    private var remoteDescriptionReady = false
    // Remote candidates that arrive before the remote description is set
    private val queuedRemoteIce = ArrayDeque<IceCandidate>()
    /**
     * Insertion-ordered sets, so the same sink is attached once, and sinks registered before a
     * track exists are attached when the track appears.
     */
    private val localSinks = linkedSetOf<VideoSink>()
    private val remoteSinks = linkedSetOf<VideoSink>()
    /**
     * One-shot probes kept so they can be detached on stop or dispose.
     */
    private var localFirstFrameProbe: VideoSink? = null
    private var remoteFirstFrameProbe: VideoSink? = null
    /**
     * Ensures REMOTE_SINK_ATTACHED is logged once per session, whichever of addRemoteSink or
     * attachRemoteVideoTrack runs second.
     */
    private var remoteSinkAttachedReported = false

    fun prepare(cameraCaptureAllowed: Boolean) {
        // A second call without dispose fails here before anything is created.
        check(peer == null) { "VIDEO_PEER_ALREADY_PREPARED" }
        // Unified Plan semantics, continual gathering, and relayOnly restricting ICE to relay
        // candidates.
        val config = PeerConnection.RTCConfiguration(iceServers.map(::toIceServer)).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceTransportsType = if (relayOnly) PeerConnection.IceTransportsType.RELAY else PeerConnection.IceTransportsType.ALL
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
        }
        // createPeerConnection can return null, which checkNotNull turns into an
        // IllegalStateException with this code.
        val prepared = checkNotNull(factory.createPeerConnection(config, observer())) { "VIDEO_PEER_CREATE_FAILED" }
        peer = prepared
        val preparedSource = factory.createVideoSource(false).also { source = it }
        val preparedTrack = factory.createVideoTrack(VIDEO_TRACK_ID, preparedSource).also { localTrack = it }
        // addTrack returns null on failure, which error() turns into an exception; peer is already
        // stored, so dispose is still needed afterwards.
        requireNotNull(peer).addTrack(preparedTrack, listOf(VIDEO_STREAM_ID)) ?: error("VIDEO_TRACK_ADD_FAILED")
        // Attaches sinks registered before prepare.
        localSinks.forEach(preparedTrack::addSink)
        // Capture is optional here; setCameraEnabled(true) can start it later.
        if (cameraCaptureAllowed) startCameraCapture()
    }

    /**
     * The offer is applied locally before its SDP text is returned, so the caller signals a
     * description that is already in effect.
     */
    suspend fun createOffer(): String {
        val prepared = requirePeer()
        val offer = createDescription(prepared, offer = true, failureCode = "VIDEO_CREATE_OFFER_FAILED")
        onDiagnostic("VIDEO_OFFER_CREATED", "")
        setLocalDescription(prepared, offer, "VIDEO_SET_LOCAL_OFFER_FAILED")
        return offer.description
    }

    /**
     * Answerer path: the remote offer must be set before createAnswer, and buffered candidates are
     * flushed in between because they need a remote description.
     */
    suspend fun acceptOfferAndCreateAnswer(offerSdp: String?): String {
        val prepared = requirePeer()
        onDiagnostic("REMOTE_OFFER_SET_STARTED", "")
        val offer = SessionDescription(SessionDescription.Type.OFFER, offerSdp)
        setRemoteDescription(prepared, offer, "VIDEO_SET_REMOTE_OFFER_FAILED")
        // Marked ready only after the set succeeds; if it throws, later candidates keep being
        // buffered.
        remoteDescriptionReady = true
        onDiagnostic("REMOTE_OFFER_SET_SUCCESS", "")
        // A rejected buffered candidate throws here and aborts the answer before it is created.
        flushRemoteIce()
        val answer = createDescription(prepared, offer = false, failureCode = "VIDEO_CREATE_ANSWER_FAILED")
        onDiagnostic("VIDEO_ANSWER_CREATED", "")
        setLocalDescription(prepared, answer, "VIDEO_SET_LOCAL_ANSWER_FAILED")
        return answer.description
    }

    /**
     * Offerer path after createOffer: applies the remote answer, then releases buffered
     * candidates.
     */
    suspend fun applyAnswer(answerSdp: String?) {
        val prepared = requirePeer()
        onDiagnostic("REMOTE_ANSWER_SET_STARTED", "")
        setRemoteDescription(prepared, SessionDescription(SessionDescription.Type.ANSWER, answerSdp), "VIDEO_SET_REMOTE_ANSWER_FAILED")
        remoteDescriptionReady = true
        onDiagnostic("REMOTE_ANSWER_SET_SUCCESS", "")
        flushRemoteIce()
    }

    /**
     * Before any remote description, candidates are buffered. For example, three early candidates
     * log count=1, 2, 3 and are later added in that order by flushRemoteIce. After that, each one
     * is applied at once and a rejection throws.
     */
    fun addRemoteIce(sdpMid: String?, sdpMLineIndex: Int, candidate: String) {
        val remote = IceCandidate(sdpMid, sdpMLineIndex, candidate)
        if (!remoteDescriptionReady) {
            queuedRemoteIce.add(remote)
            onDiagnostic("REMOTE_ICE_BUFFERED", "count=${queuedRemoteIce.size}")
        } else {
            addRemoteIceNow(remote)
        }
    }

    fun setCameraEnabled(enabled: Boolean) {
        // Enabling re-enables the track and restarts capture if it is not running, which throws if
        // prepare has not created a source; disabling mutes the track and stops capture.
        if (enabled) {
            localTrack?.setEnabled(true)
            if (!captureStarted) startCameraCapture()
        } else {
            localTrack?.setEnabled(false)
            stopCameraCapture()
        }
    }

    fun switchCamera() {
        // Does nothing until a capturer exists; the null handler means the switch result is not
        // reported.
        capturer?.switchCamera(null)
    }

    fun addLocalSink(sink: VideoSink) {
        // Only newly added sinks are attached; if the track does not exist yet, prepare attaches
        // the sink later.
        if (localSinks.add(sink)) localTrack?.addSink(sink)
    }

    fun removeLocalSink(sink: VideoSink) {
        if (localSinks.remove(sink)) localTrack?.removeSink(sink)
    }

    fun addRemoteSink(sink: VideoSink) {
        if (remoteSinks.add(sink)) {
            remoteTrack?.addSink(sink)
            // Without a remote track the sink is only remembered; attachRemoteVideoTrack attaches
            // it and logs the attachment later.
            if (remoteTrack != null && !remoteSinkAttachedReported) {
                remoteSinkAttachedReported = true
                onDiagnostic("REMOTE_SINK_ATTACHED", "")
            }
        }
    }

    fun removeRemoteSink(sink: VideoSink) {
        if (remoteSinks.remove(sink)) remoteTrack?.removeSink(sink)
    }

    /**
     * Stops capture, detaches probes and sinks, then releases capturer, texture helper, peer,
     * local track and source. Each release is wrapped in runCatching so one failure does not stop
     * the rest.
     */
    fun dispose() {
        stopCameraCapture()
        localFirstFrameProbe?.let { sink -> localTrack?.removeSink(sink) }
        localFirstFrameProbe = null
        remoteFirstFrameProbe?.let { sink -> remoteTrack?.removeSink(sink) }
        remoteFirstFrameProbe = null
        localSinks.forEach { sink -> runCatching { localTrack?.removeSink(sink) } }
        remoteSinks.forEach { sink -> runCatching { remoteTrack?.removeSink(sink) } }
        localSinks.clear()
        remoteSinks.clear()
        runCatching { capturer?.dispose() }
        capturer = null
        runCatching { textureHelper?.dispose() }
        textureHelper = null
        // The peer is closed before it is disposed.
        runCatching { peer?.close() }
        runCatching { peer?.dispose() }
        peer = null
        runCatching { localTrack?.dispose() }
        localTrack = null
        // Only the reference to the remote track is cleared here.
        remoteTrack = null
        remoteTrackId = null
        runCatching { source?.dispose() }
        source = null
        queuedRemoteIce.clear()
        remoteDescriptionReady = false
        captureInitialized = false
        remoteSinkAttachedReported = false
    }

    /**
     * Returns early while capture runs. The capturer and texture helper are created lazily and
     * reused across stop and start cycles, and initialize runs only on the first start.
     */
    private fun startCameraCapture() {
        if (captureStarted) return
        // Throws before prepare, because the capturer needs the source's observer.
        val activeSource = source ?: error("VIDEO_SOURCE_UNAVAILABLE")
        // A null from createCameraCapturer becomes VIDEO_CAMERA_UNAVAILABLE.
        val activeCapturer = capturer ?: createCameraCapturer().also { capturer = it }
            ?: error("VIDEO_CAMERA_UNAVAILABLE")
        // The helper's name includes at most the first 8 characters of the call id.
        val helper = textureHelper ?: SurfaceTextureHelper.create("anonincog-video-${binding.callId.take(8)}", eglContext)
            .also { textureHelper = it }
        if (!captureInitialized) {
            activeCapturer.initialize(helper, appContext, activeSource.capturerObserver)
            captureInitialized = true
            onDiagnostic("LOCAL_CAMERA_INITIALIZED", "")
        }
        // Re-armed on every start, so LOCAL_FIRST_FRAME fires again after a restart.
        armLocalFirstFrameProbe()
        activeCapturer.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, CAPTURE_FPS)
        captureStarted = true
        // Re-enables the track in case setCameraEnabled(false) disabled it earlier.
        localTrack?.setEnabled(true)
        onDiagnostic("LOCAL_CAMERA_CAPTURE_STARTED", "")
    }

    private fun stopCameraCapture() {
        // The capturer and helper stay allocated for reuse; only capture and the local probe stop.
        if (!captureStarted) return
        runCatching { capturer?.stopCapture() }
        captureStarted = false
        localFirstFrameProbe?.let { sink -> localTrack?.removeSink(sink) }
        localFirstFrameProbe = null
    }

    private fun armLocalFirstFrameProbe() {
        // Removes any previous probe first, so at most one local probe is attached.
        localFirstFrameProbe?.let { sink -> localTrack?.removeSink(sink) }
        val probe = FirstFrameSink {
            onDiagnostic("LOCAL_FIRST_FRAME", "")
            onLocalFirstFrame()
        }
        localFirstFrameProbe = probe
        localTrack?.addSink(probe)
    }

    /**
     * Camera2 is tried first when supported, then Camera1. The first enumerator that lists a
     * camera and yields a capturer wins; if Camera2 lists only back cameras, its first name is
     * used.
     */
    private fun createCameraCapturer(): CameraVideoCapturer? {
        val enumerators = buildList<CameraEnumerator> {
            if (Camera2Enumerator.isSupported(appContext)) add(Camera2Enumerator(appContext))
            add(Camera1Enumerator(false))
        }
        enumerators.forEach { enumerator ->
            val names = enumerator.deviceNames
            if (names.isNotEmpty()) onDiagnostic("LOCAL_CAMERA_ENUMERATED", "count=${names.size}")
            // Prefer a front-facing camera, otherwise take the first one
            val name = names.firstOrNull(enumerator::isFrontFacing) ?: names.firstOrNull() ?: return@forEach
            // A null capturer falls through to the next enumerator.
            enumerator.createCapturer(name, null)?.let {
                onDiagnostic("LOCAL_CAMERA_CREATED", "")
                return it
            }
        }
        onDiagnostic("VIDEO_CAMERA_UNAVAILABLE", "")
        return null
    }

    /**
     * Most events only produce diagnostics; local candidates, connection state and remote tracks
     * are forwarded to the callbacks.
     */
    private fun observer() = object : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState) {
            onDiagnostic("SIGNALING_STATE", "state=${newState.name}")
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            onDiagnostic("ICE_CONNECTION_STATE", "state=${newState.name}")
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) {
            onDiagnostic("ICE_CONNECTION_RECEIVING", "receiving=$receiving")
        }

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
            onDiagnostic("ICE_GATHERING_STATE", "state=${newState.name}")
        }

        override fun onIceCandidate(candidate: IceCandidate) {
            onDiagnostic("LOCAL_ICE_GENERATED", "")
            onLocalIce(candidate)
        }

        // Removed candidates, stream events and data channels are ignored.
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit

        override fun onAddStream(stream: MediaStream) = Unit

        override fun onRemoveStream(stream: MediaStream) = Unit

        override fun onDataChannel(dataChannel: DataChannel) = Unit

        override fun onRenegotiationNeeded() {
            onDiagnostic("VIDEO_RENEGOTIATION_NEEDED", "")
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            onDiagnostic("PEER_CONNECTION_STATE", "state=${newState.name}")
            onPeerConnectionState(newState)
            // Only FAILED also reaches onPeerFailure; every other state goes to
            // onPeerConnectionState alone.
            if (newState == PeerConnection.PeerConnectionState.FAILED) {
                onDiagnostic("VIDEO_PEER_CONNECTION_FAILED", "")
                onPeerFailure("VIDEO_PEER_CONNECTION_FAILED")
            }
        }

        // onTrack and onAddTrack may both report the same track; attachRemoteVideoTrack dedupes by
        // track id.
        override fun onTrack(transceiver: RtpTransceiver) {
            onDiagnostic("REMOTE_ON_TRACK", "")
            attachRemoteVideoTrack(transceiver.receiver.track())
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
            onDiagnostic("REMOTE_ON_ADD_TRACK", "")
            attachRemoteVideoTrack(receiver.track())
        }
    }

    private fun attachRemoteVideoTrack(trackCandidate: MediaStreamTrack?) {
        // Logs "none" for a null track or blank kind before non-video tracks are filtered out.
        val kind = trackCandidate?.kind().orEmpty().ifBlank { "none" }
        onDiagnostic("REMOTE_TRACK_KIND", "kind=$kind")
        val track = trackCandidate as? VideoTrack ?: return
        // The same id returns silently; a different id after one is adopted is ignored with a
        // diagnostic, so only the first remote video track is rendered.
        if (remoteTrackId == track.id()) return
        if (remoteTrackId != null) {
            onDiagnostic("REMOTE_DUPLICATE_TRACK_IGNORED", "")
            return
        }
        remoteTrack = track
        remoteTrackId = track.id()
        track.setEnabled(true)
        onDiagnostic("REMOTE_TRACK_ENABLED", "enabled=true")
        onRemoteTrackAvailable()
        // The remote probe is armed once per adopted track.
        val probe = FirstFrameSink {
            onDiagnostic("REMOTE_FIRST_FRAME", "")
            onRemoteFirstFrame()
        }
        remoteFirstFrameProbe = probe
        track.addSink(probe)
        // Attaches sinks registered before the track arrived.
        remoteSinks.forEach(track::addSink)
        if (remoteSinks.isNotEmpty() && !remoteSinkAttachedReported) {
            remoteSinkAttachedReported = true
            onDiagnostic("REMOTE_SINK_ATTACHED", "")
        }
    }

    private fun flushRemoteIce() {
        // FIFO order; a throw from addRemoteIceNow leaves the remaining candidates queued.
        while (queuedRemoteIce.isNotEmpty()) {
            addRemoteIceNow(queuedRemoteIce.removeFirst())
        }
    }

    private fun addRemoteIceNow(candidate: IceCandidate) {
        // addIceCandidate returns false on rejection, which is logged and then thrown as an
        // IllegalStateException.
        if (!requirePeer().addIceCandidate(candidate)) {
            onDiagnostic("REMOTE_ICE_REJECTED", "")
            error("VIDEO_REMOTE_ICE_REJECTED")
        } else {
            onDiagnostic("REMOTE_ICE_ADDED", "")
        }
    }

    private fun requirePeer(): PeerConnection = requireNotNull(peer) { "VIDEO_PEER_NOT_PREPARED" }

    private fun toIceServer(server: IceServerConfig): PeerConnection.IceServer =
        PeerConnection.IceServer.builder(server.urls).apply {
            // Username and password are set only when present.
            server.username?.let { setUsername(it) }
            server.credential?.let { setPassword(it) }
        }.createIceServer()

    private suspend fun createDescription(pc: PeerConnection, offer: Boolean, failureCode: String): SessionDescription =
        suspendCancellableCoroutine { continuation ->
            val observer = CreateDescriptionObserver(continuation, this, failureCode)
            // Offers and answers share constraints that ask to receive video but not audio.
            val constraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"))
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            }
            // The coroutine stays suspended until the observer resumes it; on cancellation the
            // native call still completes and the observer just skips resuming.
            if (offer) pc.createOffer(observer, constraints) else pc.createAnswer(observer, constraints)
        }

    private suspend fun setLocalDescription(pc: PeerConnection, description: SessionDescription, failureCode: String) =
        suspendCancellableCoroutine<Unit> { continuation ->
            pc.setLocalDescription(SetLocalDescriptionObserver(continuation, this, failureCode), description)
        }

    private suspend fun setRemoteDescription(pc: PeerConnection, description: SessionDescription, failureCode: String) =
        suspendCancellableCoroutine<Unit> { continuation ->
            pc.setRemoteDescription(SetRemoteDescriptionObserver(continuation, this, failureCode), description)
        }

    /**
     * Runs the callback on the first frame only and ignores later frames, so each probe fires
     * once.
     */
    private class FirstFrameSink(private val callback: () -> Unit) : VideoSink {
        private var delivered = false
        override fun onFrame(frame: VideoFrame) {
            if (delivered) return
            delivered = true
            callback()
        }
    }

    private companion object {
        const val VIDEO_TRACK_ID = "anonincog-video-track"
        const val VIDEO_STREAM_ID = "anonincog-video-stream"
        /**
         * Capture is requested at 1280x720 and 30 fps through startCapture.
         */
        const val CAPTURE_WIDTH = 1280
        const val CAPTURE_HEIGHT = 720
        const val CAPTURE_FPS = 30
    }
}
