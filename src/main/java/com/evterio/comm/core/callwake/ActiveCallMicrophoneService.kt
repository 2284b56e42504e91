package com.evterio.comm.core.callwake

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.evterio.comm.calls.integration.CallsV2Runtime
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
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
 * Foreground service that keeps a live call's microphone (and camera, for video) running while
 * the app is off screen, showing the ongoing-call notification. It is started by the calls
 * foreground bridge and by IncomingCallActivity once a call is answered, and stops itself as soon
 * as the calls runtime no longer holds that call.
 */
@AndroidEntryPoint
class ActiveCallMicrophoneService : Hilt_ActiveCallMicrophoneService() {
    @Inject lateinit var runtime: CallsV2Runtime
    @Inject lateinit var diagnostics: SafeDiagnostics

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, error ->
            runCatching { diagnostics.recordException("active_call_service_uncaught", error) }
        }
    )
    private var watchJob: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val callId = intent?.getStringExtra(EXTRA_CALL_ID).orEmpty()
        val continuing = intent?.getBooleanExtra(EXTRA_CONTINUING, false) ?: false
        val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) ?: false
        val peer = runtime.state.value.peer
        val peerUserId = intent?.getStringExtra(EXTRA_PEER_USER_ID).orEmpty().ifBlank { peer?.userId.orEmpty() }
        val peerName = intent?.getStringExtra(EXTRA_PEER_NAME).orEmpty().ifBlank { peer?.displayName.orEmpty() }
        // startForegroundService obliges the service to promote itself promptly, even for a start
        // it then refuses.
        val promoted = promoteToForeground(peerName, video, peerUserId)
        if (!promoted || callId.isBlank()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        diagnostics.record("CALL_LIFECYCLE", "active call service started call=${callId.take(8)} video=$video")
        // A later start (another call, or the same call from another screen) replaces the watch.
        watchJob?.cancel()
        watchJob = scope.launch {
            // A continuing call is already the runtime's; a new one gets a short while to appear.
            if (!continuing) {
                withTimeoutOrNull(CALL_APPEAR_TIMEOUT_MS) { runtime.state.first { it.callId == callId } }
            }
            runtime.state.first { it.callId != callId || it.phase in FINISHED_PHASES }
            diagnostics.record("CALL_LIFECYCLE", "active call service finished call=${callId.take(8)}")
            stopSelf(startId)
        }
        // Not restarted after a kill: the call it kept alive is gone with the process.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        watchJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun promoteToForeground(peerName: String, video: Boolean, peerUserId: String): Boolean = runCatching {
        // ongoing() posts on the active-call channel without creating it.
        IncomingCallNotifications.ensureChannels(this)
        val notification = IncomingCallNotifications.ongoing(this, peerName, video, peerUserId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The camera type needs the camera grant at this moment; a video answer may still be
            // asking for it, so the call then starts with the microphone only.
            val cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                if (video && cameraGranted) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
            startForeground(IncomingCallNotifications.ACTIVE_NOTIFICATION_ID, notification, type)
        } else {
            startForeground(IncomingCallNotifications.ACTIVE_NOTIFICATION_ID, notification)
        }
    }.onFailure {
        diagnostics.recordException("active_call_service_foreground", it)
    }.isSuccess

    companion object {
        private const val EXTRA_CALL_ID = "active_call_id"
        private const val EXTRA_CONTINUING = "active_call_continuing"
        private const val EXTRA_VIDEO = "active_call_video"
        private const val EXTRA_PEER_USER_ID = "active_call_peer_user_id"
        private const val EXTRA_PEER_NAME = "active_call_peer_name"
        private const val CALL_APPEAR_TIMEOUT_MS = 10_000L
        private val FINISHED_PHASES = setOf(CallPhase.IDLE, CallPhase.ENDED, CallPhase.FAILED)

        /**
         * continuing is true when the call is already live in the runtime (answered, or the
         * bridge saw it active); the service then stops at once if the runtime has let it go.
         */
        fun start(
            context: Context,
            callId: String,
            continuing: Boolean,
            video: Boolean = false,
            peerUserId: String = "",
            peerName: String = "",
        ) {
            val intent = Intent(context, ActiveCallMicrophoneService::class.java).apply {
                putExtra(EXTRA_CALL_ID, callId)
                putExtra(EXTRA_CONTINUING, continuing)
                putExtra(EXTRA_VIDEO, video)
                putExtra(EXTRA_PEER_USER_ID, peerUserId)
                putExtra(EXTRA_PEER_NAME, peerName)
            }
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
