/*
 * Hosts the video half of a call: the activity reads the direction and peer from its intent extras
 * and hands them, with the injected runtime, to a Compose screen. The screen collects the
 * runtime's video and voice state flows. On first composition it starts an outgoing video call
 * once, asking for camera permission if needed. It closes itself once a voice call has been seen
 * and then goes idle, ended or failed. Two WebRTC renderers are registered as runtime sinks for
 * the screen's lifetime, and the view switches between a placeholder, the answer buttons for an
 * incoming invite, and the in-call controls.
 */
package com.evterio.comm.video

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.core.design.InRangeTheme
import com.evterio.comm.domain.model.AppAppearance
import com.evterio.comm.feature.callui.CallControl
import com.evterio.comm.feature.callui.CallControlPanel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.delay
import org.webrtc.SurfaceViewRenderer

/**
 * The video call screen: video rides beside a voice call, which the sidecar starts for an
 * outgoing call and binds to for an incoming one. Finishing the voice call closes the screen.
 */
@AndroidEntryPoint
class CommsVideoCallActivity : Hilt_CommsVideoCallActivity() {

    /**
     * Hilt fills this during super.onCreate, so it is set before setContent below reads it.
     */
    @Inject
    lateinit var videoRuntime: VideoSidecarRuntime

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing incoming flag means outgoing, and missing peer extras become empty strings, so
        // the screen always gets non-null values.
        val incoming = intent.getBooleanExtra(EXTRA_INCOMING, false)
        val peerUserId = intent.getStringExtra(EXTRA_PEER_USER_ID).orEmpty()
        val peerName = intent.getStringExtra(EXTRA_PEER_NAME).orEmpty()
        setContent {
            InRangeTheme(appearance = AppAppearance.Dark) {
                VideoCallContent(
                    runtime = videoRuntime,
                    incoming = incoming,
                    peerUserId = peerUserId,
                    peerName = peerName,
                    onFinish = ::finish,
                )
            }
        }
    }

    companion object {
        private const val EXTRA_INCOMING = "video_call_incoming"
        private const val EXTRA_PEER_USER_ID = "video_call_peer_user_id"
        private const val EXTRA_PEER_NAME = "video_call_peer_name"

        /**
         * Both factories build the same intent and differ only in the incoming flag.
         */
        fun createOutgoingIntent(context: Context, peerUserId: String, peerName: String): Intent =
            intent(context, incoming = false, peerUserId = peerUserId, peerName = peerName)

        fun createIncomingIntent(context: Context, peerUserId: String, peerName: String): Intent =
            intent(context, incoming = true, peerUserId = peerUserId, peerName = peerName)

        private fun intent(context: Context, incoming: Boolean, peerUserId: String, peerName: String): Intent =
            Intent(context, CommsVideoCallActivity::class.java)
                .putExtra(EXTRA_INCOMING, incoming)
                .putExtra(EXTRA_PEER_USER_ID, peerUserId)
                .putExtra(EXTRA_PEER_NAME, peerName)
    }
}

@Composable
private fun VideoCallContent(
    runtime: VideoSidecarRuntime,
    incoming: Boolean,
    peerUserId: String,
    peerName: String,
    onFinish: () -> Unit
) {
    val context = LocalContext.current
    val video by runtime.state.collectAsState()
    val voice by runtime.voiceState.collectAsState()
    // Latch so startOutgoingVideo runs at most once per composition, whether from the first effect
    // or from the permission callback.
    var outgoingStarted by remember { mutableStateOf(false) }
    var incomingAnswered by remember { mutableStateOf(false) }
    // Stays true once any non-blank voice call id has appeared, and is what allows the finish
    // check below to close the screen.
    var seenVoiceCall by remember { mutableStateOf(false) }
    var speakerOn by remember { mutableStateOf(false) }
    // Keyed on the video call and session ids, so a new call or session starts with the stall flag
    // cleared.
    var negotiationTimedOut by remember(video.callId, video.sessionId) { mutableStateOf(false) }

    // The grant result goes straight to startOutgoingVideo, so a denial still starts the call,
    // with false passed through.
    val outgoingLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!outgoingStarted) {
            outgoingStarted = true
            runtime.startOutgoingVideo(peerUserId, peerName, granted)
        }
    }
    val incomingLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        runtime.completeIncomingVideoAnswer(granted)
    }
    // Runs once per composition: ensureStarted comes first, then outgoing calls either start
    // directly with permission already held or wait for the launcher callback. Incoming calls
    // start nothing here.
    LaunchedEffect(Unit) {
        runtime.ensureStarted()
        if (!incoming && !outgoingStarted) {
            if (hasCameraPermission(context)) {
                outgoingStarted = true
                runtime.startOutgoingVideo(peerUserId, peerName, true)
            } else {
                outgoingLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }
    LaunchedEffect(voice.callId, voice.phase) {
        if (!voice.callId.isNullOrBlank()) seenVoiceCall = true
        // Without the latch, an initial IDLE state with no call id would close the screen at once.
        // Example: callId null and IDLE does nothing; callId set and then ENDED calls onFinish.
        if (seenVoiceCall && voice.phase in setOf(CallPhase.IDLE, CallPhase.ENDED, CallPhase.FAILED)) onFinish()
    }
    // Mark the video as stalled when negotiation makes no progress within the timeout.
    LaunchedEffect(video.callId, video.sessionId, video.phase, video.lastProgressAtEpochMs) {
        // Any key change, such as new progress or a new phase, clears the stall flag and cancels
        // the pending delay before this runs again.
        negotiationTimedOut = false
        // The timer is armed only while negotiating and only after a positive progress timestamp
        // exists.
        if (video.phase != VideoSidecarPhase.NEGOTIATING || video.lastProgressAtEpochMs <= 0L) return@LaunchedEffect
        val observedProgressAt = video.lastProgressAtEpochMs
        delay(VIDEO_STALL_TIMEOUT_MS)
        // Reads the live flow value after the wait rather than the captured snapshot, to see what
        // changed during the delay.
        val current = runtime.state.value
        // Every check must hold: same call and session, no newer progress, and the policy agrees.
        // Example: progress at 1000 ms, then after a 12000 ms wait the policy is asked with now
        // near 13000.
        if (
            current.callId == video.callId &&
            current.sessionId == video.sessionId &&
            current.lastProgressAtEpochMs == observedProgressAt &&
            VideoSessionPolicy.negotiationStalled(
                current.phase,
                System.currentTimeMillis(),
                current.lastProgressAtEpochMs,
                VIDEO_STALL_TIMEOUT_MS,
            )
        ) {
            negotiationTimedOut = true
        }
    }

    // Both renderers share the runtime's EGL context. The remote one is not mirrored and fills the
    // screen.
    val remoteRenderer = remember {
        SurfaceViewRenderer(context).apply {
            init(runtime.eglContext, null)
            setEnableHardwareScaler(true)
            setMirror(false)
        }
    }
    // The local preview is mirrored, and media-overlay z-order keeps its surface drawn above the
    // full-screen remote surface.
    val localRenderer = remember {
        SurfaceViewRenderer(context).apply {
            init(runtime.eglContext, null)
            setEnableHardwareScaler(true)
            setMirror(true)
            setZOrderMediaOverlay(true)
        }
    }
    // Sinks are registered while the screen is shown. On dispose they are removed before the
    // renderers are released, and each release is wrapped so that a throw from one does not skip
    // the other.
    DisposableEffect(remoteRenderer, localRenderer) {
        runtime.addRemoteSink(remoteRenderer)
        runtime.addLocalSink(localRenderer)
        onDispose {
            runtime.removeRemoteSink(remoteRenderer)
            runtime.removeLocalSink(localRenderer)
            runCatching { remoteRenderer.release() }
            runCatching { localRenderer.release() }
        }
    }
    // Adds the sink again each time the runtime reports that track as ready, besides the
    // registration above.
    LaunchedEffect(video.remoteVideoReady) { if (video.remoteVideoReady) runtime.addRemoteSink(remoteRenderer) }
    LaunchedEffect(video.localVideoReady) { if (video.localVideoReady) runtime.addLocalSink(localRenderer) }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { remoteRenderer },
            modifier = Modifier.fillMaxSize(),
        )

        // The remote renderer stays composed underneath. This overlay only covers it until remote
        // video is ready.
        if (!video.remoteVideoReady) {
            Column(
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Surface(
                    modifier = Modifier.size(112.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // Prefers the runtime's peer name over the intent's. The first character
                        // is upper-cased, for example "alice" gives "A", and the emoji is shown
                        // when both names are blank.
                        Text(
                            (video.peerName.ifBlank { peerName }.firstOrNull()?.uppercaseChar()?.toString() ?: "🕵"),
                            style = MaterialTheme.typography.displaySmall,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    video.peerName.ifBlank { peerName },
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.height(8.dp))
                // Order matters: a failure with its error text wins, then the local stall flag,
                // then the plain phase label.
                Text(
                    when {
                        video.phase == VideoSidecarPhase.FAILED -> video.error ?: "Video unavailable · voice call continues"
                        negotiationTimedOut -> "Video connection stalled · voice call continues"
                        else -> videoStatusLabel(video.phase)
                    },
                    color = if (video.phase == VideoSidecarPhase.FAILED || negotiationTimedOut) MaterialTheme.colorScheme.error else Color.LightGray,
                )
            }
        }

        // The preview view leaves the composition when the camera is off. The renderer itself
        // stays registered as a sink.
        if (video.cameraEnabled) {
            AndroidView(
                factory = { localRenderer },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .size(width = 118.dp, height = 178.dp)
                    .background(Color.DarkGray, RoundedCornerShape(16.dp)),
            )
        }

        // incomingAnswered hides the buttons as soon as Video is tapped, before the runtime leaves
        // INCOMING_INVITE.
        if (video.incoming && video.phase == VideoSidecarPhase.INCOMING_INVITE && !incomingAnswered) {
            Row(
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 44.dp),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Rejects the video invite and closes the screen straight away, without waiting
                // for a state change.
                Button(
                    onClick = { runtime.rejectIncomingVideo(); onFinish() },
                    modifier = Modifier.size(92.dp),
                    shape = CircleShape,
                ) { Text("End") }
                // The answer is marked before the camera check, and completion then happens either
                // right away with true or in the launcher callback with the user's choice.
                Button(
                    onClick = {
                        incomingAnswered = true
                        runtime.markIncomingVideoAnswered()
                        if (hasCameraPermission(context)) runtime.completeIncomingVideoAnswer(true)
                        else incomingLauncher.launch(Manifest.permission.CAMERA)
                    },
                    modifier = Modifier.size(92.dp),
                    shape = CircleShape,
                ) { Text("Video") }
            }
        } else {
            CallControlPanel(
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 20.dp),
            ) {
            CallControl("↻", "Flip", runtime::switchCamera)
            CallControl(if (video.cameraEnabled) "▣" else "□", if (video.cameraEnabled) "Camera" else "Camera off", { runtime.setCameraEnabled(!video.cameraEnabled) }, active = video.cameraEnabled)
            // speakerOn is set from toggleSpeaker's return value rather than flipped locally, so
            // the label follows the runtime's answer.
            CallControl(if (speakerOn) "◉" else "◌", if (speakerOn) "Phone" else "Audio", { speakerOn = runtime.toggleSpeaker() }, active = speakerOn)
            // Mute state is read from the voice flow, so the button reflects the voice call rather
            // than a local flag.
            CallControl(if (voice.muted) "⊘" else "●", if (voice.muted) "Unmute" else "Mute", runtime::toggleMute, active = voice.muted)
            CallControl("×", "End", runtime::endCall, danger = true)
            }
        }
    }
}

private fun hasCameraPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * FAILED maps to the same text used above when a failure carries no error message.
 */
private fun videoStatusLabel(phase: VideoSidecarPhase): String = when (phase) {
    VideoSidecarPhase.IDLE -> "Preparing…"
    VideoSidecarPhase.WAITING_FOR_VOICE_BINDING -> "Starting secure voice session…"
    VideoSidecarPhase.OUTGOING_INVITE -> "Calling…"
    VideoSidecarPhase.INCOMING_INVITE -> "Incoming video call"
    VideoSidecarPhase.NEGOTIATING -> "Connecting video…"
    VideoSidecarPhase.ACTIVE -> "Video connected"
    VideoSidecarPhase.VIDEO_ENDED -> "Video ended"
    VideoSidecarPhase.FAILED -> "Video unavailable · voice call continues"
}

/**
 * 12 seconds, used both as the wait before re-checking and as the threshold handed to the stall
 * policy.
 */
private const val VIDEO_STALL_TIMEOUT_MS = 12_000L
