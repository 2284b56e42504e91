/*
 * Runs a low-importance foreground service that confirms an authenticated session, starts the
 * bootstrapper and then retires this device's realtime delivery capability. onCreate creates the
 * channel, posts the foreground notification and starts watching auth state before any start
 * command is handled. onStartCommand runs one start job at a time. Both coroutines share the IO
 * scope and the sessionEstablished flag, and the service stops itself only when authentication
 * fails after a session has been seen. onDestroy cancels both jobs and then the scope.
 */
package com.evterio.comm.core.continuity

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.evterio.comm.R
import com.evterio.comm.app.MainActivity
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.repository.SupabaseBootstrapper
import com.evterio.comm.domain.model.SupabaseAuthState
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps message-only background delivery running and retires the
 * realtime delivery capability once a session is authenticated.
 */
@AndroidEntryPoint
class CommsContinuityService : Hilt_CommsContinuityService() {

    @Inject lateinit var auth: SupabaseAuthManager
    @Inject lateinit var bootstrapper: SupabaseBootstrapper
    @Inject lateinit var capabilities: CommsDeliveryCapabilityRegistrar
    @Inject lateinit var diagnostics: SafeDiagnostics

    /**
     * SupervisorJob means a failure in the auth watcher or the start job does not cancel the
     * other; onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var startJob: Job? = null
    private var authJob: Job? = null
    /**
     * Coroutines on IO threads write this and the auth collector reads it, so Volatile makes each
     * write visible across threads; it is never reset to false.
     */
    @Volatile
    private var sessionEstablished = false

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before promoteToForeground posts a notification on it, and
        // promotion happens here so it follows the startForegroundService call in start().
        createChannel()
        promoteToForeground()
        diagnostics.record("continuity", "message-only service created")
        authJob = serviceScope.launch {
            auth.state.collect { authInfo ->
                val active = !authInfo.remoteUserId.isNullOrBlank() && !authInfo.anonymous
                if (active) {
                    sessionEstablished = true
                } else if (sessionEstablished &&
                    authInfo.state == SupabaseAuthState.AuthenticationFailed
                ) {
                    diagnostics.record("continuity", "session ended")
                    stopSelf()
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start command that arrives while the start job is running is ignored, so
        // authentication and bootstrap never overlap; once the job finishes, a later command runs
        // the sequence again.
        if (startJob?.isActive == true) return START_STICKY
        startJob = serviceScope.launch {
            val authenticated = auth.ensureAuthenticated()
            if (!authenticated) {
                diagnostics.record("continuity", "no authenticated session")
                // stopSelf(startId) stops the service only if no newer start request has arrived
                // since this one.
                stopSelf(startId)
                return@launch
            }

            // Setting the flag here lets the watcher stop the service on a later
            // AuthenticationFailed, even if the collector never saw an active state.
            sessionEstablished = true
            // Each step is wrapped separately, so a bootstrap failure is recorded and the
            // capability is still retired.
            runCatching { bootstrapper.start() }
                .onFailure { diagnostics.recordException("continuity_bootstrap", it) }
            runCatching { capabilities.disableRealtimeContinuity() }
                .onFailure { diagnostics.recordException("continuity_call_capability_disable", it) }

            diagnostics.record("continuity", "message-only background delivery active")
        }
        // START_STICKY asks the system to recreate the service after it is killed; the restart can
        // pass a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        startJob?.cancel()
        authJob?.cancel()
        diagnostics.record("continuity", "message-only service destroyed")
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Returning null means clients cannot bind; the service runs only through start and stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Comms background delivery",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Keeps private AnonIncog message delivery connected"
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun promoteToForeground() {
        val activityIntent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity at the top instead of
            // stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_anonincog)
            .setContentTitle("AnonIncog Comms")
            .setContentText("")
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()

        // On Android 14 and later the remote-messaging foreground type is passed explicitly; older
        // versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val CHANNEL_ID = "anonincog_comms_continuity"
        private const val NOTIFICATION_ID = 2190

        /**
         * startForegroundService obliges the service to call startForeground promptly, which
         * onCreate does.
         */
        fun start(context: Context) {
            val intent = Intent(context, CommsContinuityService::class.java)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CommsContinuityService::class.java))
        }
    }
}
