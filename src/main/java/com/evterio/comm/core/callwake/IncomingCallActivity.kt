/*
 * Shows a full-screen incoming-call screen over the lock screen and lets the user answer or
 * decline one specific call, identified by a call id and session id taken from the launching
 * intent. The screen watches the shared CallsV2Runtime state and acts only while that state is
 * ringing for exactly the requested call and session. Answering goes through a readiness wait, a
 * microphone permission check and then either a voice path or a video path that also involves
 * VideoSidecarRuntime. A generation counter, bumped on every new intent, stops coroutines started
 * for an older request from acting on the current one. The screen finishes and clears the incoming
 * notification once the call is handed off, rejected or ended.
 */
package com.evterio.comm.core.callwake

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evterio.comm.calls.integration.CallsV2Runtime
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.calls.state.CallSnapshot
import com.evterio.comm.core.design.InRangeTheme
import com.evterio.comm.domain.model.AppAppearance
import com.evterio.comm.feature.callui.CallControl
import com.evterio.comm.feature.callui.CallControlPanel
import com.evterio.comm.feature.callui.CallIdentityHeader
import com.evterio.comm.feature.callui.UnifiedCallActivity
import com.evterio.comm.video.CommsVideoCallActivity
import com.evterio.comm.video.VideoSidecarRuntime
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

@AndroidEntryPoint
class IncomingCallActivity : Hilt_IncomingCallActivity() {
    @Inject lateinit var runtime: CallsV2Runtime
    @Inject lateinit var videoRuntime: VideoSidecarRuntime

    /**
     * The requested* values are Compose state, so when onNewIntent rewrites them the UI recomposes
     * and the `handled` latch resets.
     */
    private var requestedCallId by mutableStateOf("")
        private set
    private var requestedSessionId by mutableStateOf("")
        private set
    /**
     * Plain field, not Compose state; it is read only when onCreate or onNewIntent calls
     * handleRequestedAction.
     */
    private var requestedAction = ACTION_OPEN
    private var requestedVideo by mutableStateOf(false)
        private set
    private var requestedPeerName by mutableStateOf("")
        private set
    // Bumped on every new request so coroutines started for an older request can bail out.
    private var requestGeneration = 0
    /**
     * While true, a second Answer tap is ignored and the Answer control is hidden; each failure
     * path clears it and sets answerError instead.
     */
    private var answerBusy by mutableStateOf(false)
        private set
    private var answerError by mutableStateOf("")
        private set

    /**
     * A grant goes straight to performAnswer, skipping the binding re-check that
     * requestAnswerWithPermission makes; a denial clears busy and asks the user to retry.
     */
    private val microphonePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) performAnswer()
        else {
            requestedAction = ACTION_OPEN
            answerBusy = false
            answerError = "Microphone access is needed to answer. Tap Answer to retry."
        }
    }
    /**
     * Both outcomes finish the video answer: a denial passes false, so the call still completes
     * without the camera.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        completeVideoAnswer(granted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the screen show above the keyguard and wake the display when the activity starts.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        readRequest(intent = intent)
        // Closes the screen when another component reports that this call id has ended; only the
        // call id is compared, not the session id.
        lifecycleScope.launch {
            IncomingCallTerminalSignal.callIds.collect { terminalCallId ->
                if (terminalCallId == requestedCallId) {
                    cancelIncomingNotification()
                    finish()
                }
            }
        }
        setContent {
            InRangeTheme(appearance = AppAppearance.Dark) {
                val state by runtime.state.collectAsState()
                // Keyed on the requested ids, so a new request starts unlatched. It latches true
                // once the runtime has been seen ringing for the exact call. Without it, a screen
                // opened before the runtime reaches INCOMING_RINGING would see a mismatch and
                // finish at once.
                var handled by remember(requestedCallId, requestedSessionId) { mutableStateOf(false) }
                val exactIncomingMatches = state.callId == requestedCallId &&
                    state.sessionId == requestedSessionId
                if (exactIncomingMatches && state.phase == CallPhase.INCOMING_RINGING) handled = true
                LaunchedEffect(
                    state.callId,
                    state.sessionId,
                    state.phase,
                    requestedCallId,
                    requestedSessionId,
                ) {
                    // Finishes only after the latch is set, when the runtime moves to a different
                    // call or session or reaches a terminal phase. Example: handled is true and
                    // the phase goes from INCOMING_RINGING to ENDING, so the notification is
                    // cancelled and the screen closes.
                    if (
                        handled &&
                        (
                            !exactIncomingMatches ||
                            state.phase in setOf(
                                CallPhase.IDLE,
                                CallPhase.ENDED,
                                CallPhase.FAILED,
                                CallPhase.ENDING,
                            )
                        )
                    ) {
                        cancelIncomingNotification()
                        finish()
                    }
                }
                // Prefers the runtime's trimmed display name unless it is blank or equals the
                // placeholder, ignoring case. Otherwise it uses the name from the intent, and the
                // placeholder if that is blank too. Example: runtime name "   " and a non-blank
                // intent name gives the intent name.
                val peerName = state.peer?.displayName
                    ?.trim()
                    .orEmpty()
                    .takeIf { it.isNotBlank() && !it.equals("AnonIncog contact", true) }
                    ?: requestedPeerName.ifBlank { "AnonIncog contact" }
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier.fillMaxSize().padding(horizontal = 0.dp, vertical = 34.dp),
                        verticalArrangement = Arrangement.SpaceBetween,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Spacer(Modifier.height(8.dp))
                        val incomingStatus = when {
                            answerBusy -> "Connecting…"
                            requestedVideo -> "Incoming video call"
                            else -> "Incoming voice call"
                        }
                        CallIdentityHeader(
                            peerName = peerName,
                            status = incomingStatus,
                            modifier = Modifier.padding(horizontal = 28.dp),
                        )
                        if (answerError.isNotBlank()) {
                            Text(
                                answerError,
                                modifier = Modifier.padding(horizontal = 28.dp),
                            )
                        }
                        CallControlPanel(Modifier.padding(bottom = 4.dp)) {
                            CallControl(symbol = "×", label = "Decline", onClick = ::requestRejectWhenReady, danger = true)
                            // Answer stays visible before the runtime has bound to this call, so a
                            // tap waits for it. It disappears once the matching call has left the
                            // ringing phase.
                            if (!answerBusy && (!exactIncomingMatches || state.phase == CallPhase.INCOMING_RINGING)) {
                                CallControl(
                                    symbol = if (requestedVideo) "📹" else "☎",
                                    label = "Answer",
                                    onClick = ::requestAnswerWhenReady,
                                    emphasized = true,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Runs an answer or reject action carried by the launching intent, such as a notification
        // action, on first creation.
        handleRequestedAction()
    }

    override fun onResume() {
        super.onResume()
        // Each time the screen comes to the front, the ringing notification is reposted in its
        // silent form.
        suppressDuplicateHeadsUpIfStillRinging()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // readRequest bumps requestGeneration, so any wait still pending from the previous intent
        // discards its result.
        setIntent(intent)
        readRequest(intent)
        handleRequestedAction()
    }

    /**
     * Missing extras become empty strings, and exactIncomingBinding never matches an empty id. The
     * peer name is trimmed and capped at 48 characters.
     */
    private fun readRequest(intent: Intent) {
        requestedCallId = intent.getStringExtra(EXTRA_CALL_ID).orEmpty()
        requestedSessionId = intent.getStringExtra(EXTRA_SESSION_ID).orEmpty()
        requestedAction = intent.getStringExtra(EXTRA_ACTION) ?: ACTION_OPEN
        requestedVideo = intent.getBooleanExtra(EXTRA_VIDEO, false)
        requestedPeerName = intent.getStringExtra(EXTRA_PEER_NAME).orEmpty().trim().take(48)
        requestGeneration += 1
        answerBusy = false
        answerError = ""
    }

    /**
     * ACTION_OPEN and any unknown action only show the screen.
     */
    private fun handleRequestedAction() {
        when (requestedAction) {
            ACTION_ANSWER -> requestAnswerWhenReady()
            ACTION_REJECT -> requestRejectWhenReady()
        }
    }

    /**
     * If the runtime is already ringing for the exact call, the permission step runs now.
     * Otherwise this waits up to 8 s, and a generation mismatch drops the result.
     */
    private fun requestAnswerWhenReady() {
        if (answerBusy) return
        answerBusy = true
        answerError = ""
        if (exactIncomingBinding()) {
            requestAnswerWithPermission()
            return
        }
        val generation = requestGeneration
        lifecycleScope.launch {
            val matchedIncoming = awaitExactIncoming()
            if (generation != requestGeneration) return@launch
            if (matchedIncoming == null) {
                answerBusy = false
                answerError = "The call has not connected yet. Tap Answer to retry."
            } else {
                requestAnswerWithPermission()
            }
        }
    }

    /**
     * Reject sets no busy flag. If the 8 s wait times out, nothing happens and the screen stays
     * open.
     */
    private fun requestRejectWhenReady() {
        if (exactIncomingBinding()) {
            performReject()
            return
        }
        val generation = requestGeneration
        lifecycleScope.launch {
            val matchedIncoming = awaitExactIncoming() ?: return@launch
            if (generation == requestGeneration && matchedIncoming.callId == requestedCallId) performReject()
        }
    }

    /**
     * StateFlow.first checks the current value before waiting for later emissions, so an
     * already-ringing state returns at once. The result is null after 8000 ms.
     */
    private suspend fun awaitExactIncoming(): CallSnapshot? = withTimeoutOrNull(8_000L) {
        runtime.state.first { value ->
            value.callId == requestedCallId &&
                value.sessionId == requestedSessionId &&
                value.phase == CallPhase.INCOMING_RINGING
        }
    }

    /**
     * Reposts notification 7411 with presenterVisible = true (silent, on the low-importance
     * presented channel) so the heads-up stops alerting while this screen is in front. It uses the
     * same id that cancelIncomingNotification removes.
     */
    private fun suppressDuplicateHeadsUpIfStillRinging() {
        // Skips the repost unless the runtime is still ringing for the exact call, so an ended
        // call's notification is not brought back.
        if (!exactIncomingBinding()) return
        val snapshot = runtime.state.value
        IncomingCallNotifications.ensureChannels(this)
        getSystemService(NotificationManager::class.java)?.notify(
            7411,
            IncomingCallNotifications.incoming(
                context = this,
                callId = requestedCallId,
                sessionId = requestedSessionId,
                peerName = snapshot.peer?.displayName?.trim().orEmpty()
                    .takeIf { it.isNotBlank() && !it.equals("AnonIncog contact", true) }
                    ?: requestedPeerName.ifBlank { "AnonIncog contact" },
                isVideo = requestedVideo,
                presenterVisible = true,
            ),
        )
    }

    /**
     * Re-checks the binding because the state may have changed during the wait; if it no longer
     * matches, the busy flag is dropped without an error message.
     */
    private fun requestAnswerWithPermission() {
        if (!exactIncomingBinding()) {
            answerBusy = false
            return
        }
        if (
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            performAnswer()
        } else {
            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * Chooses the path from the intent's video flag, not from runtime state.
     */
    private fun performAnswer() {
        if (requestedVideo) {
            performVideoAnswer()
            return
        }
        performVoiceAnswer()
    }

    /**
     * The non-blank checks stop an empty runtime id from matching the empty defaults that
     * readRequest stores for missing extras.
     */
    private fun exactIncomingBinding(): Boolean {
        val current = runtime.state.value
        return requestedCallId.isNotBlank() &&
            requestedSessionId.isNotBlank() &&
            current.callId == requestedCallId &&
            current.sessionId == requestedSessionId &&
            current.phase == CallPhase.INCOMING_RINGING
    }

    private fun performVoiceAnswer() {
        // Captures the call id before the coroutine, so the accept wait tracks this call even if a
        // newer intent changes requestedCallId.
        val targetId = requestedCallId
        if (!exactIncomingBinding()) return
        lifecycleScope.launch {
            // The sequence is to ask the runtime to answer and wait up to 4 s for an accepted
            // phase. On success it cancels the notification, starts the microphone service in
            // continuing mode, opens the unified call screen and finishes.
            runtime.requestAnswer()
            val acceptedSnapshot = awaitVoiceAccepted(targetId)
            if (acceptedSnapshot != null) {
                cancelIncomingNotification()
                ActiveCallMicrophoneService.start(this@IncomingCallActivity, targetId, true)
                startActivity(UnifiedCallActivity.createIncomingIntent(this@IncomingCallActivity))
                finish()
            } else {
                answerBusy = false
                answerError = "Could not answer the call. Please retry."
            }
        }
    }

    /**
     * Several waits are chained here: the video runtime gets up to 8 s to load the call's details,
     * the binding is checked again, the call is marked answered, and then up to 4 s is allowed for
     * the accept.
     */
    private fun performVideoAnswer() {
        if (!exactIncomingBinding()) {
            answerBusy = false
            return
        }
        val generation = requestGeneration
        val targetId = requestedCallId
        val targetSession = requestedSessionId
        lifecycleScope.launch {
            val hydrated = videoRuntime.hydrateIncoming(targetId, targetSession, 8_000L)
            // A newer intent arrived during hydration, so this result is dropped and the newer
            // request's state is left untouched.
            if (generation != requestGeneration) return@launch
            if (!hydrated || !exactIncomingBinding()) {
                answerBusy = false
                answerError = "Waiting for video call details. Tap Answer to retry."
                return@launch
            }
            videoRuntime.markIncomingVideoAnswered()
            val acceptedSnapshot = awaitVoiceAccepted(targetId)
            if (acceptedSnapshot == null) {
                answerBusy = false
                answerError = "Could not answer the video call. Please retry."
                return@launch
            }
            cancelIncomingNotification()
            val peer = acceptedSnapshot.peer
            // The microphone service starts before the camera prompt, so audio continues while the
            // permission dialog is shown.
            ActiveCallMicrophoneService.start(
                context = this@IncomingCallActivity,
                callId = targetId,
                continuing = true,
                video = true,
                peerUserId = peer?.userId.orEmpty(),
                peerName = peer?.displayName.orEmpty(),
            )
            if (
                ContextCompat.checkSelfPermission(
                    this@IncomingCallActivity,
                    Manifest.permission.CAMERA,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                completeVideoAnswer(true)
            } else {
                cameraPermission.launch(Manifest.permission.CAMERA)
            }
        }
    }

    /**
     * Does not require INCOMING_RINGING, because the phase has already moved past it by now. It
     * checks the ids and that the video runtime still treats the call as an incoming video call.
     */
    private fun completeVideoAnswer(cameraGranted: Boolean) {
        val current = runtime.state.value
        if (
            requestedCallId.isBlank() ||
            requestedSessionId.isBlank() ||
            current.callId != requestedCallId ||
            current.sessionId != requestedSessionId ||
            !videoRuntime.isIncomingVideo(requestedCallId, requestedSessionId)
        ) return
        videoRuntime.completeIncomingVideoAnswer(cameraGranted)
        val peer = current.peer
        val peerUserId = peer?.userId.orEmpty()
        // CLEAR_TOP together with SINGLE_TOP reuses an existing video call screen instead of
        // stacking a new one.
        startActivity(
            CommsVideoCallActivity.createIncomingIntent(
                this,
                peerUserId,
                peer?.displayName.orEmpty(),
            ).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ),
        )
        finish()
    }

    /**
     * The call id is the captured target, while the session id is read live from the current
     * request. Any of the four phases counts as accepted, and null is returned after 4000 ms.
     */
    private suspend fun awaitVoiceAccepted(targetId: String): CallSnapshot? = withTimeoutOrNull(4_000L) {
        runtime.state.first { value ->
            value.callId == targetId &&
                value.sessionId == requestedSessionId &&
                value.phase in setOf(
                    CallPhase.ANSWERING,
                    CallPhase.CONNECTING,
                    CallPhase.CONNECTED,
                    CallPhase.RECONNECTING,
                )
        }
    }

    /**
     * The runtime is told only when its current call id matches; either way the notification is
     * removed and the screen closes. Video calls are rejected through the video runtime, voice
     * calls through the call runtime.
     */
    private fun performReject() {
        val targetId = requestedCallId
        if (targetId.isNotBlank() && runtime.state.value.callId == targetId) {
            if (requestedVideo) videoRuntime.rejectIncomingVideo()
            else runtime.requestReject()
        }
        cancelIncomingNotification()
        finish()
    }

    private fun cancelIncomingNotification() {
        // The same id that the silent repost in onResume uses, so both refer to one notification.
        getSystemService(NotificationManager::class.java)?.cancel(7411)
    }

    companion object {
        /**
         * Public so callers building intents with createIntent can choose the action.
         */
        const val ACTION_OPEN = "open"
        const val ACTION_ANSWER = "answer"
        const val ACTION_REJECT = "reject"

        private const val EXTRA_CALL_ID = "incoming_call_id"
        private const val EXTRA_SESSION_ID = "incoming_session_id"
        private const val EXTRA_ACTION = "incoming_call_action"
        private const val EXTRA_VIDEO = "incoming_call_video"
        private const val EXTRA_PEER_NAME = "incoming_peer_name"

        /**
         * Builds the launch intent that readRequest later parses. NEW_TASK allows launching from a
         * non-activity context such as a service. CLEAR_TOP with SINGLE_TOP sends repeat launches
         * to onNewIntent of the existing screen.
         */
        fun createIntent(
            context: Context,
            callId: String,
            sessionId: String,
            action: String,
            isVideo: Boolean,
            peerName: String = "",
        ): Intent = Intent(context, IncomingCallActivity::class.java).apply {
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_SESSION_ID, sessionId)
            putExtra(EXTRA_ACTION, action)
            putExtra(EXTRA_VIDEO, isVideo)
            // Capped here and again in readRequest, which also trims it.
            putExtra(EXTRA_PEER_NAME, peerName.take(48))
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
        }
    }
}
