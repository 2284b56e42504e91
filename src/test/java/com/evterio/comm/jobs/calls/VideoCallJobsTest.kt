/*
 * Drives a two-phone video call end to end: Ann works the real screens, while a scripted Bea
 * answers through her call stack and a hand-run video peer. BeaVideo listens on Bea's signalling
 * channel, records every envelope and reacts to offer, ICE and end messages, so the test can
 * assert on what Ann's side sent. The test moves through calling from the Calls tab, answering,
 * checking both cameras, turning the camera off and hanging up. It then repeats the call with the
 * camera permission refused. Each wait goes through await, which prints the current state of both
 * sides if the condition never holds.
 */
package com.evterio.comm.jobs.calls

import android.Manifest
import android.content.pm.PackageManager
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.app.InRangeApplication
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.feature.communities.ScreenProbe
import com.evterio.comm.feature.communities.awaitLooper
import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.jobs.trustEachOther
import com.evterio.comm.video.CommsVideoCallActivity
import com.evterio.comm.video.SupabaseVideoSignalingClient
import com.evterio.comm.video.VideoPeerSidecar
import com.evterio.comm.video.VideoSessionBinding
import com.evterio.comm.video.VideoSidecarPhase
import com.evterio.comm.video.VideoSignalEnvelope
import com.evterio.comm.video.VideoSignalType
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory

/**
 * Ann, signed in on the account screen, places a video call from Bea's row on the Calls tab,
 * which opens the app's video call screen (CommsVideoCallActivity); Bea's
 * phone runs the app's call stack with her own account ([CallPeer]) and its video peer
 * (VideoPeerSidecar with the app's video signalling client), as her own video screen would when she
 * answers. The cameras are the WebRTC stand-in's device camera, and frames flow both ways through
 * its loopback connection.
 */
@RunWith(AppStartRunner::class)
class VideoCallJobsTest {
    private val app get() = RuntimeEnvironment.getApplication() as InRangeApplication
    /**
     * Starts empty and is replaced once the video screen exists, so that a failed await can report
     * both phones' states, Bea's received message types and the last 30 backend requests.
     */
    private var describe: () -> String = { "" }

    /** Bea's video side: her signalling client and, once Ann's offer is in, her video peer. */
    private inner class BeaVideo(private val bea: CallPeer) {
        /**
         * SupervisorJob keeps one failed child, such as a failed ICE send, from cancelling the
         * listener that collects incoming signals.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * Serialises handle, so an ICE message that arrives while an offer is being processed
         * waits until peer is assigned and the buffered ICE has been applied.
         */
        private val lock = Mutex()
        /**
         * Shared by every envelope Bea sends on any call, so the first send gets 1, the next 2,
         * and so on.
         */
        private val sequence = AtomicLong(0)
        val signaling = SupabaseVideoSignalingClient(bea.client, bea.identity)
        /**
         * Each incoming envelope is added here before it is handled, including ICE and repeats, so
         * the assertions see the raw order of arrival.
         */
        val received = CopyOnWriteArrayList<VideoSignalEnvelope>()
        /**
         * Holds ICE candidates that arrive before an offer has created the peer; they are only
         * read and changed under lock.
         */
        private val earlyIce = mutableListOf<VideoSignalEnvelope>()
        private var peer: VideoPeerSidecar? = null
        private var binding: VideoSessionBinding? = null
        /**
         * Volatile because the WebRTC frame callback sets it on its own thread while the test
         * thread polls and resets it.
         */
        @Volatile var sawAnn = false

        fun start() {
            runBlocking { signaling.start() }
            // Signalling is started before collection begins; each signal is then handled in
            // arrival order under the mutex.
            scope.launch { signaling.incoming.collect { signal -> received += signal; lock.withLock { handle(signal) } } }
        }

        private suspend fun send(type: VideoSignalType, payload: JsonObject) {
            // Needs an offer to have been handled first, because the call and session ids and both
            // parties' ids all come from the binding it created.
            val bound = binding!!
            val now = System.currentTimeMillis()
            // check throws if the client reports that the send failed; each envelope expires 60
            // 000 ms after it was created.
            check(signaling.send(VideoSignalEnvelope(
                messageId = UUID.randomUUID().toString(), callId = bound.callId, sessionId = bound.sessionId,
                senderUserId = bound.localUserId, senderDeviceId = bound.localDeviceId, recipientUserId = bound.peerUserId,
                recipientDeviceId = bound.peerDeviceId, sequenceNumber = sequence.incrementAndGet(), createdAtEpochMs = now,
                expiresAtEpochMs = now + 60_000, messageType = type, payload = payload,
            )))
        }

        /**
         * sdpMid may be absent, but a missing sdpMLineIndex or candidate throws.
         */
        private fun ice(target: VideoPeerSidecar, signal: VideoSignalEnvelope) = target.addRemoteIce(
            signal.payload["sdpMid"]?.jsonPrimitive?.contentOrNull, signal.payload["sdpMLineIndex"]!!.jsonPrimitive.intOrNull!!,
            signal.payload["candidate"]!!.jsonPrimitive.content,
        )

        private suspend fun handle(signal: VideoSignalEnvelope) {
            when (signal.messageType) {
                VideoSignalType.VIDEO_OFFER -> {
                    // Bea is the local side with the fixed test device id, and the offer's sender
                    // becomes the peer, so every reply goes back to the exact device that made the
                    // offer.
                    val bound = VideoSessionBinding(signal.callId, signal.sessionId, bea.userId, CallPeer.DEVICE_ID, signal.senderUserId, signal.senderDeviceId)
                    binding = bound
                    val created = VideoPeerSidecar(
                        appContext = app, factory = PeerConnectionFactory.builder().createPeerConnectionFactory(),
                        eglContext = EglBase.create().eglBaseContext, binding = bound, iceServers = emptyList(), relayOnly = false,
                        onLocalIce = { candidate ->
                            scope.launch {
                                // Launched outside the mutex, so local candidates can be sent
                                // while handle is still holding the lock for the offer.
                                send(VideoSignalType.VIDEO_ICE, buildJsonObject {
                                    put("candidate", candidate.sdp); put("sdpMid", candidate.sdpMid); put("sdpMLineIndex", candidate.sdpMLineIndex)
                                })
                            }
                        },
                        onDiagnostic = { _, _ -> }, onLocalFirstFrame = {}, onRemoteTrackAvailable = {},
                        onRemoteFirstFrame = { sawAnn = true }, onPeerConnectionState = {}, onPeerFailure = {},
                    )
                    // Assigned before the lock is released, so any ICE handled later goes straight
                    // to this peer and not to earlyIce.
                    peer = created
                    created.prepare(cameraCaptureAllowed = true)
                    val answer = created.acceptOfferAndCreateAnswer(signal.payload["sdp"]!!.jsonPrimitive.content)
                    send(VideoSignalType.VIDEO_ACCEPT, buildJsonObject { put("accepted", true) })
                    send(VideoSignalType.VIDEO_ANSWER, buildJsonObject { put("sdp", answer) })
                    // Buffered candidates are applied only after the offer has been accepted and
                    // the accept and answer have been sent.
                    earlyIce.forEach { ice(created, it) }
                    earlyIce.clear()
                }
                // Candidates go to the peer once one exists; until then they are queued for the
                // offer branch to replay.
                VideoSignalType.VIDEO_ICE -> peer?.let { ice(it, signal) } ?: earlyIce.add(signal)
                // Disposes the peer but leaves the field and binding set; a later offer replaces
                // both.
                VideoSignalType.VIDEO_END -> peer?.dispose()
                else -> Unit
            }
        }

        fun stop() {
            // Signalling stops first so no new signals arrive, then the peer is released and the
            // listener's scope is cancelled.
            runBlocking { signaling.stop() }
            peer?.dispose()
            scope.cancel()
        }
    }

    @Test
    fun j32_placeAVideoCall_bothCamerasShow_cameraOff_thenHangUp() {
        // Microphone and camera are granted up front, so the first call opens without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val (_, main) = signInOnAccountScreen(app, ANN_EMAIL, PASSWORD)
        val bea = CallPeer(backend, app, BEA_EMAIL, PASSWORD)
        runBlocking { bea.coordinator.start() }
        // Ann and Bea are made trusted contacts of each other before Bea's listener starts.
        trustEachOther(app, backend, annId, bea.userId, "Bea")
        val beaVideo = BeaVideo(bea).apply { start() }

        // Bea had called while Ann was away; the video button of her row on the Calls tab opens
        // the video screen.
        bea.recordMissedCall(annId, "Ann")
        main.tap("Calls")
        main.frames { "Video call Bea" in main.labels() }
        main.tap("Video call Bea")
        // The tap only records an intent to start the activity; here the video screen is built
        // from that started intent and run through setup.
        val screen = Robolectric.buildActivity(CommsVideoCallActivity::class.java, startedActivity(app, CommsVideoCallActivity::class.java)).setup()
        val runtime = screen.get().videoRuntime
        val probe = ScreenProbe(screen.get())
        describe = {
            "Ann video: ${runtime.state.value}; voice: ${runtime.voiceState.value}; Bea: ${bea.engine.state.value}; " +
                "Bea got: ${beaVideo.received.map { it.messageType }}; screen: ${probe.labels()}; requests: ${backend.requests.toList().takeLast(30)}"
        }
        // Ann's offer goes out only after Bea's phone rings, so the wait here also gives the
        // invite time to arrive.
        await("Bea's phone rings") { bea.engine.state.value.phase == CallPhase.INCOMING_RINGING }
        probe.frames { "Bea" in probe.labels() }

        // Bea answers; her video side takes Ann's offer and the video connects both ways.
        runBlocking { bea.coordinator.answer() }
        await("video connected on Ann's screen") { runtime.state.value.phase == VideoSidecarPhase.ACTIVE }
        await("both cameras on Ann's screen") { runtime.state.value.localVideoReady && runtime.state.value.remoteVideoReady }
        await("Bea sees Ann's camera") { beaVideo.sawAnn }
        // ICE can interleave at any point, so it is filtered out before checking that the invite
        // came first and the offer second.
        assertEquals(listOf(VideoSignalType.VIDEO_INVITE, VideoSignalType.VIDEO_OFFER), beaVideo.received.map { it.messageType }.filter { it != VideoSignalType.VIDEO_ICE }.take(2))
        probe.frames { "Camera" in probe.labels() && "End" in probe.labels() }

        // Ann turns her camera off: Bea is told.
        probe.tap("▣")
        await("Bea told the camera is off") {
            // A camera-state message without a boolean enabled field does not count, because
            // booleanOrNull gives null and null is not false.
            beaVideo.received.any { it.messageType == VideoSignalType.VIDEO_CAMERA_STATE && it.payload["enabled"]?.jsonPrimitive?.booleanOrNull == false }
        }
        probe.frames { "Camera off" in probe.labels() }

        // Ann hangs up: Bea's call ends and the screen closes.
        probe.tap("×")
        await("Bea's side ends") { bea.engine.state.value.phase in setOf(CallPhase.ENDED, CallPhase.IDLE) }
        await("Bea told the video ended") { beaVideo.received.any { it.messageType == VideoSignalType.VIDEO_END } }
        // Ann's side closes its own screen once she hangs up; the test then runs it through its
        // remaining lifecycle steps.
        await("the video screen closes") { screen.get().isFinishing }
        screen.pause().stop().destroy()

        // The harmless mistake: Ann refuses the camera when asked; the call goes on, she sees Bea
        // and her own camera stays off, so Bea sees nothing of her.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // Waits for Bea to be fully idle, so that the second call is not taken for the end of the
        // first one.
        await("Bea idle again") { bea.engine.state.value.phase == CallPhase.IDLE }
        // Reset so that only a frame from the second call could set it again.
        beaVideo.sawAnn = false
        main.tap("Video call Bea")
        val again = Robolectric.buildActivity(CommsVideoCallActivity::class.java, startedActivity(app, CommsVideoCallActivity::class.java)).setup()
        val asked = shadowOf(again.get()).lastRequestedPermission
        // Microphone is still granted from the first call, so only the camera should be requested.
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        again.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        await("Bea's phone rings again") { bea.engine.state.value.phase == CallPhase.INCOMING_RINGING }
        runBlocking { bea.coordinator.answer() }
        await("Ann sees Bea") { runtime.state.value.remoteVideoReady }
        assertEquals(false, runtime.state.value.cameraEnabled)
        val againProbe = ScreenProbe(again.get())
        againProbe.frames { "Camera off" in againProbe.labels() }
        // The absence of a frame cannot be awaited, so the test waits a fixed 500 ms for any frame
        // that might reach Bea before it checks that none did.
        Thread.sleep(500)
        assertEquals(false, beaVideo.sawAnn)
        againProbe.tap("×")
        await("Bea's side ends again") { bea.engine.state.value.phase in setOf(CallPhase.ENDED, CallPhase.IDLE) }
        again.pause().stop().destroy()
        beaVideo.stop()
        runBlocking { bea.signaling.disconnect() }
    }

    /**
     * Polls through awaitLooper and builds the diagnostic text from describe only when a report is
     * needed.
     */
    private fun await(what: String, done: () -> Boolean) = awaitLooper(what, { describe() }, done)

    companion object {
        private const val ANN_EMAIL = "ann.video@mail.example"
        private const val BEA_EMAIL = "bea.video@mail.example"
        private const val PASSWORD = "correct-horse-1"
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
        // Set once by signUpAccounts and used by the test both for the missed call and for the
        // trust step.
        private lateinit var annId: String

        @BeforeClass
        @JvmStatic
        fun signUpAccounts() {
            annId = CallPeer.signUp(backend, ANN_EMAIL, PASSWORD, "ANNVIDEO", "Ann")
            CallPeer.signUp(backend, BEA_EMAIL, PASSWORD, "BEAVIDEO", "Bea")
        }
    }
}
