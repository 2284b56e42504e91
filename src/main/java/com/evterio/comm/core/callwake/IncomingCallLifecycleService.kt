package com.evterio.comm.core.callwake

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.evterio.comm.calls.integration.CallsV2Runtime
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.push.PushWakeEvent
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.domain.repository.SettingsRepository
import com.evterio.comm.video.VideoSidecarRuntime
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Foreground service that carries a call push wake to a ringing call while the app may be in the
 * background. It checks that the invite is for this account and device and that calls of its
 * type are allowed, starts the calls runtime so signaling picks the invite up, and once the
 * runtime rings it reposts the incoming-call notification with the runtime's session, whose
 * full-screen intent opens IncomingCallActivity. It stops when the call leaves ringing, and the
 * push service stops it on an END, TIMEOUT, REJECT or BUSY push; the ringing notification never
 * outlives it.
 */
@AndroidEntryPoint
class IncomingCallLifecycleService : Hilt_IncomingCallLifecycleService() {
    @Inject lateinit var runtime: CallsV2Runtime
    @Inject lateinit var videoRuntime: VideoSidecarRuntime
    @Inject lateinit var auth: SupabaseAuthManager
    @Inject lateinit var identity: LocalIdentityManager
    @Inject lateinit var diagnostics: SafeDiagnostics
    @Inject lateinit var settings: SettingsRepository

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, error ->
            runCatching { diagnostics.recordException("incoming_call_service_uncaught", error) }
        }
    )
    private var wakeJob: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService obliges the service to promote itself promptly, even for a wake
        // it then drops.
        val promoted = promoteToForeground()
        val request = intent?.let(::readRequest)
        if (!promoted || request == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A newer wake replaces the one in progress.
        wakeJob?.cancel()
        wakeJob = scope.launch {
            runCatching { carryToRinging(request) }
                .onFailure {
                    // A newer wake or onDestroy cancelled this one; the ring notification is
                    // theirs now.
                    if (it is CancellationException) throw it
                    diagnostics.recordException("PUSH_CALL_LIFECYCLE", it)
                }
            cancelRinging()
            stopSelf(startId)
        }
        // A killed service is not restarted: the invite has its own timeout.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        wakeJob?.cancel()
        cancelRinging()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Returns once the call is no longer ringing here: refused, not reached in time, answered,
     * rejected or ended.
     */
    private suspend fun carryToRinging(request: WakeRequest) {
        val prefs = runCatching { settings.settings.first() }.getOrElse { Settings() }
        val allowed = if (request.video) prefs.videoCallNotifications else prefs.voiceCallNotifications
        if (!allowed) {
            diagnostics.record("PUSH_CALL", "call notifications off call=${request.callId.take(8)}")
            return
        }
        // The wake must be for the signed-in account and, when it names one, for this device.
        if (!auth.ensureAuthenticated()) return
        val userId = auth.remoteUserId() ?: return
        if (request.recipientUserId != null && request.recipientUserId != userId) return
        if (request.recipientDeviceId != null && request.recipientDeviceId != identity.getOrCreate().deviceId) return
        if (!runtime.ensureStarted()) {
            diagnostics.record("PUSH_CALL", "calls runtime unavailable call=${request.callId.take(8)}")
            return
        }
        if (request.video) runCatching { videoRuntime.ensureStarted() }
            .onFailure { diagnostics.recordException("PUSH_CALL_VIDEO_START", it) }
        val ringing = withTimeoutOrNull(INVITE_WAIT_MS) {
            runtime.state.first { it.callId == request.callId && it.phase == CallPhase.INCOMING_RINGING }
        } ?: run {
            diagnostics.record("PUSH_CALL", "invite not received call=${request.callId.take(8)}")
            return
        }
        // In the foreground the calls bridge presents the call screen itself.
        if (!AppForegroundTracker.isForeground()) {
            getSystemService(NotificationManager::class.java)?.notify(
                IncomingCallNotifications.RING_NOTIFICATION_ID,
                IncomingCallNotifications.incoming(
                    context = this,
                    callId = request.callId,
                    sessionId = ringing.sessionId ?: request.sessionId,
                    // The runtime's "AnonIncog contact" placeholder is no name: the caller's name from the push wins.
                    peerName = ringing.peer?.displayName.orEmpty().takeIf { it.isNotBlank() && !it.equals("AnonIncog contact", true) } ?: request.peerName,
                    isVideo = request.video,
                ),
            )
        }
        diagnostics.record("PUSH_CALL", "ringing call=${request.callId.take(8)}")
        withTimeoutOrNull(RING_HOLD_MS) {
            runtime.state.first { it.callId != request.callId || it.phase != CallPhase.INCOMING_RINGING }
        }
    }

    private fun cancelRinging() {
        getSystemService(NotificationManager::class.java)?.cancel(IncomingCallNotifications.RING_NOTIFICATION_ID)
    }

    private fun promoteToForeground(): Boolean = runCatching {
        // verification() posts on the wake channel without creating it.
        IncomingCallNotifications.ensureChannels(this)
        val notification = IncomingCallNotifications.verification(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }.onFailure {
        diagnostics.recordException("PUSH_CALL_FOREGROUND", it)
    }.isSuccess

    private fun readRequest(intent: Intent): WakeRequest? {
        val callId = intent.getStringExtra(EXTRA_CALL_ID)?.takeIf { it.isNotBlank() } ?: return null
        return WakeRequest(
            callId = callId,
            sessionId = intent.getStringExtra(EXTRA_SESSION_ID).orEmpty(),
            video = intent.getBooleanExtra(EXTRA_VIDEO, false),
            peerName = intent.getStringExtra(EXTRA_PEER_NAME).orEmpty(),
            recipientUserId = intent.getStringExtra(EXTRA_RECIPIENT_USER_ID)?.takeIf { it.isNotBlank() },
            recipientDeviceId = intent.getStringExtra(EXTRA_RECIPIENT_DEVICE_ID)?.takeIf { it.isNotBlank() },
        )
    }

    private data class WakeRequest(
        val callId: String,
        val sessionId: String,
        val video: Boolean,
        val peerName: String,
        val recipientUserId: String?,
        val recipientDeviceId: String?,
    )

    companion object {
        // The ring (7411) and active-call (7412) ids belong to other notifications.
        private const val NOTIFICATION_ID = 7413
        private const val INVITE_WAIT_MS = 20_000L
        // Matches the incoming notification's own timeout.
        private const val RING_HOLD_MS = 95_000L
        private const val EXTRA_CALL_ID = "incoming_wake_call_id"
        private const val EXTRA_SESSION_ID = "incoming_wake_session_id"
        private const val EXTRA_VIDEO = "incoming_wake_video"
        private const val EXTRA_PEER_NAME = "incoming_wake_peer_name"
        private const val EXTRA_RECIPIENT_USER_ID = "incoming_wake_recipient_user_id"
        private const val EXTRA_RECIPIENT_DEVICE_ID = "incoming_wake_recipient_device_id"

        fun createIntent(context: Context, event: PushWakeEvent.Call): Intent =
            Intent(context, IncomingCallLifecycleService::class.java).apply {
                putExtra(EXTRA_CALL_ID, event.callId)
                putExtra(EXTRA_SESSION_ID, event.sessionId.orEmpty())
                putExtra(EXTRA_VIDEO, event.callType == "VIDEO")
                putExtra(EXTRA_PEER_NAME, event.senderDisplayName.orEmpty())
                putExtra(EXTRA_RECIPIENT_USER_ID, event.recipientUserId)
                putExtra(EXTRA_RECIPIENT_DEVICE_ID, event.recipientDeviceId)
            }
    }
}
