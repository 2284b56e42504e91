/*
 * Posts a generic "New message" alert when a push wake names a message, but only after checking
 * the signed-in account, the local message row, its conversation, read and mute state, and the
 * user's category settings. Each combination of category, priority, sound and vibration gets its
 * own notification channel, created on first use, and its ID is built from those values. A
 * conversation with a remote ID gets one notification slot; otherwise the slot is keyed by the
 * event. The message row is checked again right before posting. The final post goes through the
 * alert ledger, which decides whether this is a first alert or a silent refresh.
 */
package com.evterio.comm.core.push

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.evterio.comm.R
import com.evterio.comm.app.MainActivity
import com.evterio.comm.core.notifications.ActiveConversationVisibility
import com.evterio.comm.core.notifications.MessageAlertLedger
import com.evterio.comm.core.notifications.MessageNotificationIdentity
import com.evterio.comm.core.settings.ChatPreferencesStore
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.LocalIdentityDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.domain.repository.SettingsRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
class PushWakeNotificationPoster @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settings: SettingsRepository,
    private val channelDao: ChannelDao,
    private val messageDao: MessageDao,
    private val chatPreferences: ChatPreferencesStore,
    private val auth: SupabaseAuthManager,
    private val identityDao: LocalIdentityDao,
    private val alertLedger: MessageAlertLedger
) {
    /**
     * The old shared channel ID, still created by ensureChannels so that it exists alongside the
     * newer per-category channels.
     */
    private companion object {
        // Legacy generic message channel ID.
        @Deprecated("Legacy generic message channel")
        const val LEGACY_MESSAGE_CHANNEL = "anonincog_messages"
    }

    @Volatile
    private var legacyCleanupDone = false

    /**
     * Creates the legacy channel only when it is absent, because Android keeps a channel's
     * importance and sound once it exists. Calling this again does nothing.
     */
    fun ensureChannels() {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(LEGACY_MESSAGE_CHANNEL) == null) {
            // Keep literal generic; real alert channels are created on demand with their category's current settings.
            val c = NotificationChannel(LEGACY_MESSAGE_CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH)
            c.description = "New AnonIncog Comms messages"
            c.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            c.enableVibration(true)
            nm.createNotificationChannel(c)
        }
    }

    /**
     * Returns true only when the ledger callback actually posted or refreshed the notification;
     * every rejected gate or thrown error returns false.
     */
    @SuppressLint("MissingPermission")
    @Suppress("ReturnCount")
    suspend fun postGenericMessageWake(eventId: String, conversationId: String?): Boolean {
        if (!notificationPermissionGranted()) return false
        cleanupLegacyWakeNotificationsOnce()
        // Fail closed for account validity.
        val userId = auth.remoteUserId() ?: return false
        val routingIdentity = identityDao.get()
            ?: return false
        if (routingIdentity.remoteUserId != userId) return false

        // If reading the settings flow throws, default Settings() are used instead of aborting.
        val s = runCatching { settings.settings.first() }.getOrElse { Settings() }
        // Only alert for a message that exists locally.
        val routingConversationId = conversationId?.takeIf { it.isNotBlank() }
        val routingChannel = routingConversationId?.let { channelDao.getByRemoteId(it) }
        // The event ID is tried first as a remote message ID, then as a local row ID.
        val authority = messageDao.getByRemoteId(eventId)
            ?: messageDao.get(eventId)
            ?: return false
        val channel = routingChannel ?: channelDao.get(authority.channelId) ?: return false
        val channelId = channel.id
        // Drop the whole wake if the route and the local message disagree.
        if (channel.id != authority.channelId || (routingConversationId != null && channel.remoteConversationId != routingConversationId)) return false
        // When the policy says the message no longer needs an alert, any notification still shown
        // under the event-keyed legacy ID is cleared as well.
        if (MessageWakePolicy.suppress(authority.status, authority.readAt, authority.outgoing, authority.expiresAt, System.currentTimeMillis(), authority.timestamp, messageDao.latestReadIncomingTimestamp(authority.channelId), chatPreferences.read(authority.channelId).historyClearedAt)) { cancel(eventId); return false }
        if (ActiveConversationVisibility.isVisible(channelId)) return false
        // Never alert for muted conversations.
        if (chatPreferences.isMuted(channelId)) return false

        // Only these two channel types use the group settings; every other type uses the
        // direct-message settings.
        val isGroup = channel.type in setOf("PrivateGroup", "CommunityAnnouncement")
        // Respect the full category gate. DND only suppresses effect, not entitlement.
        if (isGroup && !s.groupNotifications) return false
        if (!isGroup && !s.messageNotifications) return false
        val high = if (isGroup) s.groupHighPriority else s.messageHighPriority
        // Do Not Disturb turns off sound and vibration here but does not block the alert. For
        // example, groupSound=true with DND on gives wantsSound=false.
        val wantsSound = (if (isGroup) s.groupSound else s.messageSound) && !s.doNotDisturb
        val wantsVibrate = (if (isGroup) s.groupVibration else s.messageVibration) && !s.doNotDisturb
        // Example: a group with high priority, sound on and vibration off maps to
        // "anonincog_groups_v2_high_10".
        val alertChannelId = categoryChannel(if (isGroup) "groups" else "messages", high, wantsSound, wantsVibrate)
        ensureAlertChannel(alertChannelId, if (isGroup) "Group notifications" else "Message notifications", if (isGroup) "AnonIncog group message alerts" else "Direct AnonIncog message alerts", high, wantsSound, wantsVibrate)

        val notificationConversationId = channel.remoteConversationId
        // With a remote conversation ID, later messages in that conversation reuse one
        // notification ID and replace each other; without one, each event gets its own ID.
        val notificationId = notificationConversationId?.let(MessageNotificationIdentity::forConversation)
            ?: MessageNotificationIdentity.legacyForEvent(eventId)
        val tapIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            if (!channelId.isNullOrBlank()) {
                putExtra("open_destination", "channels")
                putExtra("open_channel_id", channelId)
                putExtra("open_message_id", authority.id)
            }
        }
        // The notification ID doubles as the request code, so each conversation gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras to the latest message.
        val pending = PendingIntent.getActivity(
            context, notificationId, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Opaque lock-screen content (no channel/sender/text). DND reaches the shade silently.
        val opaque = NotificationCompat.Builder(context, alertChannelId)
            .setSmallIcon(R.drawable.ic_stat_comms)
            .setContentTitle("AnonIncog Comms")
            .setContentText("New message")
            .build()
        val builder = NotificationCompat.Builder(context, alertChannelId)
            .setSmallIcon(R.drawable.ic_stat_comms)
            .setContentTitle("AnonIncog Comms")
            .setContentText("New message")
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setGroup("anonincog_messages") // message alerts share one group
            .setPriority(if (high) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(opaque)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
        // Under DND the notification still appears in the shade but makes no sound or vibration.
        if (s.doNotDisturb) builder.setSilent(true)

        // Revalidate against the current row after the posting gates.
        val revalidationMessage = messageDao.get(authority.id) ?: return false
        if (MessageWakePolicy.suppress(
                revalidationMessage.status,
                revalidationMessage.readAt,
                revalidationMessage.outgoing,
                revalidationMessage.expiresAt,
                System.currentTimeMillis(),
                revalidationMessage.timestamp,
                messageDao.latestReadIncomingTimestamp(revalidationMessage.channelId),
                chatPreferences.read(revalidationMessage.channelId).historyClearedAt,
            )
        ) { return false }
        // Any exception from the visibility check, the ledger or notify() turns into false instead
        // of escaping to the push handler.
        return runCatching {
            if (ActiveConversationVisibility.isVisible(channelId)) return@runCatching false
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Drops the post if the account changed while the earlier checks were suspended.
            if (auth.remoteUserId() != userId) return@runCatching false
            // The ledger is keyed by user and remote message ID, falling back to the local ID. Its
            // result becomes this method's result, and the block returns whether it posted.
            alertLedger.show(userId, authority.remoteMessageId ?: authority.id) { shouldAlert ->
                // A repeat only refreshes a notification that is still showing.
                if (!shouldAlert && nm.activeNotifications.none { it.id == notificationId }) return@show false
                // Repeats update silently.
                if (!shouldAlert) builder.setSilent(true)
                // Only a first alert may make sound or vibrate.
                builder.setOnlyAlertOnce(!shouldAlert)
                nm.notify(notificationId, builder.build())
                true
            }
        }.getOrDefault(false)
    }

    @SuppressLint("MissingPermission")
    fun cancel(eventId: String) {
        // Clears only the event-keyed legacy ID; a notification posted under a conversation ID is
        // not affected by this call.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(MessageNotificationIdentity.legacyForEvent(eventId))
    }

    // Once per instance, cancels this app's active notifications whose IDs fall in the legacy wake range.
    @SuppressLint("MissingPermission")
    private fun cleanupLegacyWakeNotificationsOnce() {
        if (legacyCleanupDone) return
        legacyCleanupDone = true
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Collects the IDs first, then cancels each active notification whose ID
        // MessageNotificationIdentity reports as a legacy wake.
        for (id in nm.activeNotifications.asSequence().map { it.id }.filter(MessageNotificationIdentity::isLegacyWake)) {
            nm.cancel(id)
        }
    }

    /**
     * Android releases before 13 have no runtime notification permission, so they always pass.
     */
    fun notificationPermissionGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    // Create the channel for this (category, importance, sound, vibration) state if missing.
    private fun ensureAlertChannel(id: String, name: String, description: String, high: Boolean, sound: Boolean, vibrate: Boolean) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is never modified, which is why callers encode the wanted behavior
        // into the channel ID instead.
        if (nm.getNotificationChannel(id) != null) return
        val ch = NotificationChannel(id, name,
            if (high) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT)
        ch.description = description
        ch.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        ch.enableVibration(vibrate)
        // The pattern alternates off and on durations in milliseconds: wait 0, buzz 180, pause
        // 120, buzz 180.
        if (vibrate) ch.vibrationPattern = longArrayOf(0, 180, 120, 180)
        if (sound) ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        else ch.setSound(null, null)
        nm.createNotificationChannel(ch)
    }

    // Per-category v2 channel with the CURRENT behavior baked in.
    private fun categoryChannel(prefix: String, high: Boolean, sound: Boolean, vibrate: Boolean): String =
        "anonincog_${prefix}_v2_${if (high) "high" else "normal"}_${if (sound) 1 else 0}${if (vibrate) 1 else 0}"
}
