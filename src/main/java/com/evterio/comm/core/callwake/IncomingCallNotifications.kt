/*
 * Builds every notification for the call-wake flow and creates the Android channels they post on.
 * ensureChannels creates each channel once by ID; incoming and missed call it first, while
 * verification and ongoing assume it has already run. incoming picks a channel from whether the
 * call screen is already showing and whether Comms do-not-disturb is on. It routes open, answer
 * and reject taps to IncomingCallActivity through pendingIncomingActivity. Missed-call
 * notifications get per-call IDs from missedNotificationId so several can stand side by side.
 */
package com.evterio.comm.core.callwake

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat

import com.evterio.comm.core.settings.CommsDoNotDisturb
import com.evterio.comm.feature.callui.UnifiedCallActivity
import com.evterio.comm.video.CommsVideoCallActivity

internal object IncomingCallNotifications {
    const val RING_NOTIFICATION_ID: Int = 7411
    /**
     * Android keeps a channel's sound and importance once it is created, and ensureChannels only
     * creates missing channels, so changing any channel setting below needs a new ID to take
     * effect on installed devices.
     */
    const val RING_CHANNEL_ID: String = "anonincog_incoming_calls_v2"
    const val RING_SILENT_CHANNEL_ID: String = "anonincog_incoming_calls_v2_dnd"
    const val PRESENTED_CHANNEL_ID: String = "anonincog_incoming_calls_presented"
    const val ACTIVE_NOTIFICATION_ID: Int = 7412
    const val ACTIVE_CHANNEL_ID: String = "anonincog_active_calls"
    const val VERIFY_CHANNEL_ID: String = "anonincog_call_wake"
    const val MISSED_CHANNEL_ID: String = "anonincog_missed_calls"
    /**
     * Missed-call IDs run from this base up to base + 2999, which is 7600 to 10599, clear of the
     * ring and active IDs.
     */
    private const val MISSED_NOTIFICATION_BASE: Int = 7600

    /**
     * Each channel is created only when getNotificationChannel returns null, so repeat calls are
     * cheap and never overwrite a channel the user has already adjusted.
     */
    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(RING_CHANNEL_ID) == null) {
            // The default ringtone URI is read once, at channel creation; later changes to the
            // device ringtone follow the system default URI rather than this snapshot.
            val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            manager.createNotificationChannel(
                NotificationChannel(
                    RING_CHANNEL_ID,
                    "Incoming Comms calls",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Incoming AnonIncog Comms call alerts"
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    setSound(
                        ringtone,
                        AudioAttributes
                            .Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    enableVibration(true)
                },
            )
        }
        // Keeps high importance so the call still heads up while Comms DND is on, but strips sound
        // and vibration.
        if (manager.getNotificationChannel(RING_SILENT_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    RING_SILENT_CHANNEL_ID,
                    "Incoming Comms calls · DND",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Silent incoming AnonIncog Comms calls while Comms DND is enabled"
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    // A high-importance channel gets the default notification sound unless it is
                    // cleared explicitly.
                    setSound(null, null)
                    enableVibration(false)
                },
            )
        }
        // Low importance stops a second heads-up while the call screen is already in front;
        // incoming picks this channel when presenterVisible is true.
        if (manager.getNotificationChannel(PRESENTED_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    PRESENTED_CHANNEL_ID,
                    "Incoming call controls",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Silent incoming-call controls while the Comms call screen is visible"
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    setSound(null, null)
                    enableVibration(false)
                },
            )
        }
        if (manager.getNotificationChannel(ACTIVE_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    ACTIVE_CHANNEL_ID,
                    "Active Comms calls",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Ongoing AnonIncog Comms calls"
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    setSound(null, null)
                },
            )
        }
        if (manager.getNotificationChannel(MISSED_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    MISSED_CHANNEL_ID,
                    "Missed Comms calls",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = "Missed AnonIncog Comms call alerts"
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    setSound(null, null)
                    enableVibration(false)
                },
            )
        }
        // Minimum importance with secret lock-screen visibility keeps the wake-verification notice
        // out of sight; only verification posts here.
        if (manager.getNotificationChannel(VERIFY_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    VERIFY_CHANNEL_ID,
                    "Comms call wake",
                    NotificationManager.IMPORTANCE_MIN,
                ).apply {
                    description = "Private call wake verification"
                    lockscreenVisibility = Notification.VISIBILITY_SECRET
                    setSound(null, null)
                },
            )
        }
    }

    /**
     * Always passes presenterVisible = false, so the result goes on the ringing or DND channel and
     * may carry a full-screen intent.
     */
    fun provisionalIncoming(
        context: Context,
        callId: String,
        sessionId: String,
        peerName: String,
        isVideo: Boolean,
    ): Notification =
        incoming(
            context = context,
            callId = callId,
            sessionId = sessionId,
            peerName = peerName,
            isVideo = isVideo,
            presenterVisible = false,
        )

    /**
     * Does not call ensureChannels, so the verify channel must already exist when this is posted,
     * or the system will not show it.
     */
    fun verification(context: Context): Notification =
        NotificationCompat
            .Builder(context, VERIFY_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("AnonIncog Comms")
            .setContentText("Checking incoming call…")
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

    fun incoming(
        context: Context,
        callId: String,
        sessionId: String,
        peerName: String,
        isVideo: Boolean,
        presenterVisible: Boolean = false,
    ): Notification {
        ensureChannels(context)
        // A blank or whitespace-only name falls back to a placeholder, and that same name goes
        // into the tap intents and the Person.
        val displayName = peerName.ifBlank { "AnonIncog contact" }
        // The three PendingIntents differ only in action; pendingIncomingActivity folds the action
        // into the request code so they do not replace one another.
        val open =
            pendingIncomingActivity(
                context,
                callId,
                sessionId,
                "open",
                isVideo,
                displayName,
            )
        val answer =
            pendingIncomingActivity(
                context,
                callId,
                sessionId,
                "answer",
                isVideo,
                displayName,
            )
        val reject =
            pendingIncomingActivity(
                context,
                callId,
                sessionId,
                "reject",
                isVideo,
                displayName,
            )
        val dnd = CommsDoNotDisturb.isEnabled(context)
        // Full screen is never requested while the call screen is visible; otherwise the two grant
        // checks are passed to BackgroundIncomingPolicy to decide.
        val canFullScreen =
            !presenterVisible &&
                BackgroundIncomingPolicy.fullScreenPresentationAllowed(
                    notificationPermissionGranted(context),
                    platformFullScreenGranted(context),
                )
        val callKind = if (isVideo) "Incoming video call" else "Incoming voice call"
        // presenterVisible wins over DND: with the screen visible and DND on, the result is
        // PRESENTED_CHANNEL_ID, not the silent ring channel.
        val channel =
            when {
                presenterVisible -> PRESENTED_CHANNEL_ID
                dnd -> RING_SILENT_CHANNEL_ID
                else -> RING_CHANNEL_ID
            }
        // CallStyle renders reject and answer as call buttons. setOnlyAlertOnce stops a re-post
        // under the same ID from alerting again. setTimeoutAfter removes the notice after 95 s if
        // nothing cancels it first. The full-screen intent is attached only when the screen is not
        // visible, with canFullScreen as its high-priority flag.
        return NotificationCompat
            .Builder(context, channel)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(displayName)
            .setContentText("$callKind · AnonIncog Comms")
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    Person
                        .Builder()
                        .setName(displayName)
                        .setImportant(true)
                        .build(),
                    reject,
                    answer,
                ),
            ).setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(
                if (presenterVisible) {
                    // Matches the low-importance presented channel, which matters on pre-channel
                    // Android where priority alone decides heads-up.
                    NotificationCompat.PRIORITY_LOW
                } else {
                    // Highest priority gives a heads-up on devices older than notification
                    // channels, where channel importance does not apply.
                    NotificationCompat.PRIORITY_MAX
                },
            ).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setSilent(presenterVisible || dnd)
            .setTimeoutAfter(95_000L)
            .also { builder ->
                if (!presenterVisible) builder.setFullScreenIntent(open, canFullScreen)
            }.build()
    }

    fun missed(
        context: Context,
        callId: String,
        peerName: String,
        isVideo: Boolean,
    ): Notification {
        ensureChannels(context)
        val displayName = peerName.ifBlank { "AnonIncog contact" }
        // getLaunchIntentForPackage can return null, leaving the notification without a tap
        // action. Using the per-call ID as the request code gives each missed call its own
        // PendingIntent.
        val openApp =
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { intent ->
                PendingIntent.getActivity(
                    context,
                    missedNotificationId(callId),
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            }
        val callKind = if (isVideo) "Missed video call" else "Missed voice call"
        // Auto-cancel removes the missed-call notice once tapped; it is never ongoing.
        return NotificationCompat
            .Builder(context, MISSED_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_missed)
            .setContentTitle("Missed call from $displayName")
            .setContentText("$callKind · AnonIncog Comms")
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentIntent(openApp)
            .build()
    }

    /**
     * Masking with Int.MAX_VALUE clears the sign bit, so the modulo result is 0..2999. For
     * example, hashCode −1 masks to 2147483647, whose remainder mod 3000 is 2647, giving ID 10247.
     * Calls whose hashes land on the same slot share an ID, and the later notification replaces
     * the earlier one.
     */
    fun missedNotificationId(callId: String): Int = MISSED_NOTIFICATION_BASE + ((callId.hashCode() and Int.MAX_VALUE) % 3000)

    fun ongoing(
        context: Context,
        peerName: String,
        isVideo: Boolean = false,
        peerUserId: String = "",
    ): Notification {
        // The video activity is used only for a video call with a non-blank peerUserId; a video
        // call with a blank ID opens the unified call screen.
        val intent = if (isVideo && peerUserId.isNotBlank()) CommsVideoCallActivity.createIncomingIntent(context, peerUserId, peerName) else UnifiedCallActivity.createIncomingIntent(context)
        // The fixed request code with FLAG_UPDATE_CURRENT means each new ongoing notification
        // overwrites the previous pending intent's extras.
        val open =
            PendingIntent.getActivity(
                context,
                ACTIVE_NOTIFICATION_ID,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        // No ensureChannels call here, so the active channel must already have been created.
        return NotificationCompat
            .Builder(context, ACTIVE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle(peerName.ifBlank { "AnonIncog Comms call" })
            .setContentText(if (isVideo) "Video call in progress" else "Call in progress")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    private fun pendingIncomingActivity(
        context: Context,
        callId: String,
        sessionId: String,
        action: String,
        isVideo: Boolean,
        peerName: String,
    ): PendingIntent {
        // Int arithmetic wraps on overflow before masking, and the mask keeps the code
        // non-negative. Because each action adds a different hash, open, answer and reject get
        // separate PendingIntents even if their intents compare equal apart from extras.
        // FLAG_UPDATE_CURRENT refreshes extras when the same callId and action recur.
        val requestCode = ((callId.hashCode() * 31) + action.hashCode()) and Int.MAX_VALUE
        return PendingIntent.getActivity(
            context,
            requestCode,
            IncomingCallActivity.createIntent(context, callId, sessionId, action, isVideo, peerName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Before Android 13 posting needs no runtime permission, so it counts as granted.
     */
    private fun notificationPermissionGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * Before Android 14 there is no separate full-screen grant to check, so it counts as granted.
     */
    private fun platformFullScreenGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true
}
