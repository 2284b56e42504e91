package com.evterio.comm.feature.chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.evterio.comm.R
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.repository.MessageRepository
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends live location updates into a chat until the share's end time (premium; started by
 * ChatLocationShareViewModel.startLive). The end time lives in LiveLocationShareStore, which is
 * re-read before every update, so clearing it anywhere ends the share at the next tick.
 */
@AndroidEntryPoint
class LiveLocationShareService : Hilt_LiveLocationShareService() {

    @Inject lateinit var messages: MessageRepository

    /**
     * SupervisorJob keeps one chat's failing share from cancelling the others; onDestroy cancels
     * the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Written from the main thread and from the share loops, so it must be thread-safe.
    private val shares = ConcurrentHashMap<String, Job>()
    private lateinit var store: LiveLocationShareStore

    override fun onCreate() {
        super.onCreate()
        store = LiveLocationShareStore(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // startForegroundService obliges the service to go foreground promptly, so this
                // happens before anything else.
                promoteToForeground()
                val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID).orEmpty()
                val timer = runCatching {
                    DestructTimer.valueOf(intent.getStringExtra(EXTRA_TIMER).orEmpty())
                }.getOrDefault(DestructTimer.Off)
                if (channelId.isNotBlank() && store.endAt(channelId) > System.currentTimeMillis()) {
                    startShare(channelId, timer)
                }
            }
            // The stop request names no chat: the chat cleared its own end time before sending it,
            // so every share whose end time is gone or past is ended here.
            ACTION_STOP -> endFinishedShares()
        }
        stopWhenIdle()
        // A share is not resumed after the process dies; the chat screen shows it as ended once
        // its end time passes.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Returning null means clients cannot bind; the service runs only through start and stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun startShare(channelId: String, timer: DestructTimer) {
        // A second start for the same chat replaces the running loop, so the new timer applies.
        shares.remove(channelId)?.cancel()
        shares[channelId] = serviceScope.launch {
            while (true) {
                val endAt = store.endAt(channelId)
                val now = System.currentTimeMillis()
                if (endAt <= now) break
                // A missing fix skips this update only; the next tick tries again.
                val location = runCatching { currentLocation(this@LiveLocationShareService) }.getOrNull()
                if (location != null) {
                    runCatching { messages.send(channelId, liveText(location, endAt), timer, null) }
                        .onFailure { Log.w(TAG, "Live location update not queued", it) }
                }
                delay(UPDATE_INTERVAL_MS.coerceAtMost((endAt - System.currentTimeMillis()).coerceAtLeast(1L)))
            }
            // A share that ran out by itself is removed, so the chat stops showing it as live.
            if (store.endAt(channelId) in 1..System.currentTimeMillis()) store.clear(channelId)
            // Done on the main thread, so it cannot interleave with onStartCommand adding a share.
            withContext(Dispatchers.Main) {
                shares.remove(channelId)
                stopWhenIdle()
            }
        }
    }

    private fun endFinishedShares() {
        val now = System.currentTimeMillis()
        shares.keys.filter { store.endAt(it) <= now }.forEach { channelId ->
            shares.remove(channelId)?.cancel()
        }
    }

    private fun stopWhenIdle() {
        if (shares.values.none { it.isActive }) stopSelf()
    }

    private fun promoteToForeground() {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Live location", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shown while your live location is shared in a chat"
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                setShowBadge(false)
            },
        )
        val openApp = packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
            PendingIntent.getActivity(this, NOTIFICATION_ID, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_anonincog)
            .setContentTitle("Live location on")
            .setContentText("Your location is shared in a chat until the share ends.")
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        // From Android 10 the location type must be named, matching the manifest entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private companion object {
        const val TAG = "AnonIncogLiveLocation"
        const val ACTION_START = "com.evterio.comm.action.START_LIVE_LOCATION"
        const val ACTION_STOP = "com.evterio.comm.action.STOP_LIVE_LOCATION"
        const val EXTRA_CHANNEL_ID = "channel_id"
        const val EXTRA_TIMER = "timer"
        const val CHANNEL_ID = "anonincog_live_location"
        const val NOTIFICATION_ID = 2191
        // One update a minute; the last one comes no later than the end time.
        const val UPDATE_INTERVAL_MS = 60_000L
    }
}
