/*
 * Posts and clears the app's Android notifications for chat messages, connection requests, contact
 * Stories, app updates and AI messages. It also keeps the notification channels those alerts use.
 * The message path runs showNewMessages or refreshMessagesForChannel, then notify, then
 * reconcileMessageNotifications, which cancels stale per-conversation entries and keeps a group
 * summary. Every message path first checks that the signed-in user matches the stored local
 * identity. Unread rows are filtered through MessageWakePolicy, and the latest Settings flow value
 * is cached in currentSettings. Alert channels carry their priority, sound and vibration in the
 * channel id, so a change in settings leads to a new channel rather than an edit of an old one.
 */
package com.evterio.comm.core.notifications

import android.Manifest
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
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import com.evterio.comm.app.MainActivity
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.push.MessageWakePolicy
import com.evterio.comm.core.settings.ChatPreferencesStore
import com.evterio.comm.core.settings.CommsDoNotDisturb
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.LocalIdentityDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.local.entity.ContactEntity
import com.evterio.comm.data.local.entity.MessageEntity
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.domain.model.NotificationPrivacy
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.domain.repository.CryptoManager
import com.evterio.comm.domain.repository.SettingsRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Singleton
class AnonIncogNotificationCenter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val chatPreferences: ChatPreferencesStore,
    private val channelDao: ChannelDao,
    private val contactDao: ContactDao,
    private val messageDao: MessageDao,
    private val crypto: CryptoManager,
    internal val diagnostics: SafeDiagnostics,
    private val auth: SupabaseAuthManager,
    private val identityDao: LocalIdentityDao,
    private val alertLedger: MessageAlertLedger,
    settingsRepository: SettingsRepository,
) {
    /**
     * A SupervisorJob keeps one failed child job from cancelling the settings collector or other
     * launched jobs. The handler sends uncaught errors to diagnostics instead of letting them
     * crash the app.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, error ->
            diagnostics.recordException("notification_center", error)
        }
    )
    @Volatile internal var currentSettings = Settings()

    init {
        scope.launch {
            // This collection never completes on its own, so the singleton keeps mirroring the
            // repository for as long as the scope lives.
            settingsRepository.settings.collect { currentSettings = it }
        }
    }

    /**
     * Loads every unread incoming row and drops those MessageWakePolicy suppresses, then applies
     * the limit. Because the limit comes after the filter, limit = 6 means six surviving rows, not
     * six fetched rows. One wakeClock reading is shared by all rows, so each is judged against the
     * same instant.
     */
    private suspend fun unreadNotificationMessages(
        channelId: String,
        limit: Int = Int.MAX_VALUE,
    ): List<MessageEntity> {
        val latestRead = messageDao.latestReadIncomingTimestamp(channelId)
        val historyClearedAt = chatPreferences.read(channelId).historyClearedAt
        val wakeClock = System.currentTimeMillis()
        return messageDao.recentUnreadIncoming(channelId, Int.MAX_VALUE).filter { row ->
            !MessageWakePolicy.suppress(
                row.status,
                row.readAt,
                row.outgoing,
                row.expiresAt,
                wakeClock,
                row.timestamp,
                latestRead,
                historyClearedAt,
            )
        }.take(limit)
    }

    /**
     * Returns a MessagingStyle only when full privacy is on and previews are allowed for the chat
     * kind. It returns null for a blank channel id or when no unread rows survive, and callers
     * then fall back to a plain BigTextStyle.
     */
    private suspend fun buildMessagingStyle(
        channelId: String?,
        isGroup: Boolean,
        groupName: String?,
        settings: Settings,
    ): NotificationCompat.Style? {
        if (channelId.isNullOrBlank()) return null
        if (settings.notificationPrivacy != NotificationPrivacy.Full) return null
        // Group chats are gated by groupPreview and direct chats by showMessagePreview.
        if (if (isGroup) !settings.groupPreview else !settings.showMessagePreview) return null
        // Takes the first six rows in the DAO's order, then sorts them oldest first.
        val messages = unreadNotificationMessages(channelId, limit = 6)
            .sortedBy { it.timestamp }
        if (messages.isEmpty()) return null
        val youPerson = Person.Builder().setName("You").build()
        val style = NotificationCompat.MessagingStyle(youPerson).setGroupConversation(isGroup)
        if (isGroup && settings.showGroupName && !groupName.isNullOrBlank()) {
            style.setConversationTitle(groupName)
        }
        // In a direct chat every incoming row comes from the channel's one contact, so the channel
        // is loaded once. In a group, each row's sender is looked up on its own.
        val channel = if (isGroup) null else channelDao.get(channelId)
        messages.forEach { row ->
            val person = Person.Builder().setName(if (!isGroup && !settings.showNotificationSender) "AnonIncog contact" else if (isGroup) safeContactName(contactDao.getByRemoteId(row.sender)) else safeContactName(channel?.remoteContactId?.let { contactDao.get(it) })).build()
            style.addMessage(NotificationCompat.MessagingStyle.Message(messagePreview(row), row.timestamp, person))
        }
        return style
    }

    /**
     * Brings the set of posted message notifications into line with the database. Entries for
     * read, missing or on-screen conversations are cancelled, and a summary is shown only when two
     * or more conversations still have unread messages.
     */
    suspend fun reconcileMessageNotifications() {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val activeUserId = auth.remoteUserId()
        // With no signed-in user, or a user whose id differs from the stored identity, every
        // notification in the message group is removed. This keeps one account's alerts from
        // staying visible under another.
        if (activeUserId == null || identityDao.get()?.remoteUserId != activeUserId) {
            manager.activeNotifications
                .filter { it.notification.group == MESSAGE_GROUP_KEY }
                .forEach { manager.cancel(it.id) }
            return
        }
        // Counts are taken after the wake-policy filter, so a channel whose unread rows are all
        // suppressed drops out here.
        val unreadByChannel = messageDao.unreadChannelIds().associateWith { channelId ->
            unreadNotificationMessages(channelId).size
        }.filterValues { it > 0 }
        val conversations = unreadByChannel.keys.filterNot { ActiveConversationVisibility.isVisible(it) }
        // A conversation whose channel row is missing maps to nothing, so its notification is
        // absent from this keep set and gets cancelled below.
        val activeMessageIds = conversations.mapNotNull { channelId ->
            channelDao.get(channelId)?.let { channel ->
                channel.remoteConversationId?.takeIf { it.isNotBlank() }?.let { remoteId ->
                    MessageNotificationIdentity.forConversation(remoteId)
                } ?: legacyMessageNotificationId(channelId)
            }
        }.toSet()
        manager.activeNotifications
            .filter { it.notification.group == MESSAGE_GROUP_KEY && it.id != MESSAGE_SUMMARY_NOTIFICATION_ID && it.id !in activeMessageIds }
            .forEach { manager.cancel(it.id) }

        // One or zero conversations need no group summary. For example, three unread messages all
        // in one chat leave only that chat's own notification.
        if (conversations.size <= 1) {
            manager.cancel(MESSAGE_SUMMARY_NOTIFICATION_ID)
            return
        }
        val totalUnread = conversations.sumOf { unreadByChannel[it] ?: 0 }
        if (totalUnread <= 0) {
            manager.cancel(MESSAGE_SUMMARY_NOTIFICATION_ID)
            return
        }
        // On Android 13 and later, posting needs POST_NOTIFICATIONS. Without it the summary is
        // skipped, though stale entries were already cancelled above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val launch = Intent(context, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP); putExtra("open_destination", "channels") }
        // Using the summary id as the request code keeps this PendingIntent apart from the
        // per-conversation ones.
        val pending = PendingIntent.getActivity(context, MESSAGE_SUMMARY_NOTIFICATION_ID, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The summary is built on the same message channel that syncChannels creates for these
        // settings. It is also marked silent, so it never alerts by itself.
        val channelId = categoryChannel("messages", currentSettings.messageHighPriority, currentSettings.messageSound && !dndEnabled(), currentSettings.messageVibration && !dndEnabled())
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(com.evterio.comm.R.drawable.ic_stat_anonincog)
            .setContentTitle("AnonIncog Comms")
            .setContentText("$totalUnread unread messages in ${conversations.size} conversations")
            .setContentIntent(pending)
            .setGroup(MESSAGE_GROUP_KEY)
            .setGroupSummary(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        NotificationManagerCompat.from(context).notify(MESSAGE_SUMMARY_NOTIFICATION_ID, notification)
    }

    /**
     * Creates the six fixed channels, each with a silent twin for Comms DND, then creates the
     * settings-dependent category channels. Creating a channel that already exists only updates
     * its name and description, so repeated calls do no harm.
     */
    fun createChannels() {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(NotificationChannel(REQUEST_CHANNEL, "Connection requests", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Incoming AnonIncog contact and pairing requests"
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
        })
        // The silent twin turns sound and vibration off in the channel itself. The sender picks it
        // by id while DND is on.
        manager.createNotificationChannel(NotificationChannel(REQUEST_SILENT_CHANNEL, "Connection requests · DND", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Silent AnonIncog contact and pairing requests while Comms DND is enabled"
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
            setSound(null, null)
            enableVibration(false)
        })
        manager.createNotificationChannel(NotificationChannel(APP_RELEASE_CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Signed AnonIncog Comms application updates"
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
        })
        manager.createNotificationChannel(NotificationChannel(APP_RELEASE_SILENT_CHANNEL, "App updates · DND", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Silent signed AnonIncog Comms application updates while DND is enabled"
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
            setSound(null, null)
            enableVibration(false)
        })
        manager.createNotificationChannel(NotificationChannel(AI_CHANNEL, "AnonIncog AI", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Owner AI updates, job results and proactive project messages"
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
        })
        manager.createNotificationChannel(NotificationChannel(AI_SILENT_CHANNEL, "AnonIncog AI · DND", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Silent owner AI updates while Comms DND is enabled"
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
            setSound(null, null)
            enableVibration(false)
        })
        syncChannels(currentSettings)
    }

    /**
     * DND is on when either the settings flag or CommsDoNotDisturb says so, and it masks every
     * sound and vibration choice. Only the channel for the current combination is created, and
     * channels made for earlier combinations are left in place.
     */
    fun syncChannels(settings: Settings = currentSettings) {
        val dnd = settings.doNotDisturb || CommsDoNotDisturb.isEnabled(context)
        val messageSound = settings.messageSound && !dnd
        val messageVibration = settings.messageVibration && !dnd
        val groupSound = settings.groupSound && !dnd
        val groupVibration = settings.groupVibration && !dnd
        val updateSound = settings.updateSound && !dnd
        val updateVibration = settings.updateVibration && !dnd
        ensureAlertChannel(categoryChannel("messages", settings.messageHighPriority, messageSound, messageVibration), "Message notifications", "Direct AnonIncog message alerts", settings.messageHighPriority, messageSound, messageVibration)
        ensureAlertChannel(categoryChannel("groups", settings.groupHighPriority, groupSound, groupVibration), "Group notifications", "AnonIncog group message alerts", settings.groupHighPriority, groupSound, groupVibration)
        // Story alerts never use the high-priority variant.
        ensureAlertChannel(categoryChannel("contact_updates", false, updateSound, updateVibration), "Contact Stories", "New Stories from approved AnonIncog contacts", false, updateSound, updateVibration)
    }

    /**
     * Posts or updates the single notification for one conversation after a message arrives. The
     * work is checked again after later suspending calls, because the user, the message or the
     * visible screen can change meanwhile.
     */
    suspend fun showNewMessages(
        newCount: Int,
        channelId: String?,
        messageId: String?,
        senderLabel: String? = null,
        refreshSummary: Boolean = true,
        allowAlert: Boolean = true,
    ) {
        // Returns at once when no user is signed in or when the signed-in user differs from the
        // local identity.
        val userId = auth.remoteUserId() ?: return
        if (identityDao.get()?.remoteUserId != userId) return
        if (channelId.isNullOrBlank() || messageId.isNullOrBlank()) return
        val arrivedMessage = messageDao.get(messageId) ?: return
        // Guards against a message id that belongs to another channel than the one named.
        if (arrivedMessage.channelId != channelId) return
        val arrivedAt = System.currentTimeMillis()
        val latestRead = messageDao.latestReadIncomingTimestamp(channelId)
        if (MessageWakePolicy.suppress(
                arrivedMessage.status,
                arrivedMessage.readAt,
                arrivedMessage.outgoing,
                arrivedMessage.expiresAt,
                arrivedAt,
                arrivedMessage.timestamp,
                latestRead,
                chatPreferences.read(channelId).historyClearedAt,
            )
        ) return
        // When the conversation is on screen, any existing notification for it is removed instead
        // of posting a new one.
        if (ActiveConversationVisibility.isVisible(channelId)) {
            clearMessagesForChannel(channelId, channelDao.get(channelId)?.remoteConversationId, messageId)
            if (refreshSummary) reconcileMessageNotifications()
            return
        }
        if (chatPreferences.isMuted(channelId)) return
        val settings = currentSettings
        val channel = channelDao.get(channelId) ?: return
        // Only these two channel types count as groups; every other type is treated as a direct
        // chat.
        val isGroup = channel.type in setOf("PrivateGroup", "CommunityAnnouncement")
        if (isGroup && !settings.groupNotifications) return
        if (!isGroup && !settings.messageNotifications) return
        // When count is zero, every unread row was suppressed, so any stale notification is
        // cleared instead.
        val count = unreadNotificationMessages(channelId).size
        if (count <= 0) {
            clearMessagesForChannel(channelId, channel.remoteConversationId, messageId)
            if (refreshSummary) reconcileMessageNotifications()
            return
        }
        val latest = messageDao.get(messageId)
        val contact = if (!isGroup) channel.remoteContactId?.let { contactDao.get(it) } else latest?.sender?.let { contactDao.getByRemoteId(it) }
        // A contact name that falls back to the generic placeholder yields to the caller's
        // senderLabel, unless that label looks like a server identifier. For example, a label of
        // the form "ANON-…" is rejected and senderName stays null.
        val senderName = safeContactName(contact).takeUnless { it == "AnonIncog contact" } ?: senderLabel.takeIf { !it.isNullOrBlank() && !looksLikeBackendId(it) }
        // Burned or expired messages are never previewed.
        val preview = latest?.takeIf { !it.isExpired() }?.let(::messagePreview)
        // Title precedence runs top to bottom. Generic privacy always wins, then group name, then
        // sender name, then a count-based fallback such as "3 new AnonIncog messages".
        val title = when {
            settings.notificationPrivacy == NotificationPrivacy.Generic -> "AnonIncog Comms"
            isGroup && settings.showGroupName && !channel.name.isNullOrBlank() -> channel.name
            !isGroup && settings.showNotificationSender && !senderName.isNullOrBlank() -> senderName
            isGroup -> "New group message"
            count == 1 -> "New AnonIncog message"
            else -> "$count new AnonIncog messages"
        }
        // SenderOnly shows the sender only for groups. Full privacy shows the decrypted preview
        // when allowed and non-blank, otherwise the same fallbacks.
        val body = when (settings.notificationPrivacy) {
            NotificationPrivacy.Generic -> if (count == 1) "1 new message" else "$count new messages"
            NotificationPrivacy.SenderOnly -> if (isGroup && !senderName.isNullOrBlank()) "From $senderName" else "Open AnonIncog Comms to read the message."
            else -> {
                val allowed = (isGroup && settings.groupPreview) || (!isGroup && settings.showMessagePreview)
                if (allowed && !preview.isNullOrBlank()) preview else if (isGroup && !senderName.isNullOrBlank()) "From $senderName" else "Open AnonIncog Comms to read the message."
            }
        }
        val messagingStyle = buildMessagingStyle(channelId, isGroup, channel.name, settings)
        // The key must match what syncChannels builds from the same settings, or the notification
        // would target a channel that does not exist.
        val channelKey = if (isGroup) {
            categoryChannel("groups", settings.groupHighPriority, settings.groupSound && !dndEnabled(settings), settings.groupVibration && !dndEnabled(settings))
        } else {
            categoryChannel("messages", settings.messageHighPriority, settings.messageSound && !dndEnabled(settings), settings.messageVibration && !dndEnabled(settings))
        }
        // Makes sure the channel chosen above exists before notify posts to it.
        syncChannels(settings)
        // A notification id taken from the remote conversation id stays the same across devices
        // and local channel ids. Channels without one fall back to the legacy hash of the local
        // channel id.
        val stableNotificationId = channel.remoteConversationId?.takeIf { it.isNotBlank() }?.let {
            MessageNotificationIdentity.forConversation(it)
        } ?: legacyMessageNotificationId(channelId)
        // Visibility is checked again because the suspending DAO calls above may have let the user
        // open the chat.
        if (ActiveConversationVisibility.isVisible(channelId)) {
            clearMessagesForChannel(channelId, channel.remoteConversationId, messageId)
            if (refreshSummary) reconcileMessageNotifications()
            return
        }
        // The message is reloaded and the wake policy applied again with a fresh clock. A read,
        // burn or expiry that happened while the notification was being built then stops the post.
        val liveMessage = messageDao.get(messageId) ?: return
        if (auth.remoteUserId() != userId || liveMessage.channelId != channelId) return
        val liveAt = System.currentTimeMillis()
        val liveLatestRead = messageDao.latestReadIncomingTimestamp(channelId)
        if (MessageWakePolicy.suppress(
                liveMessage.status,
                liveMessage.readAt,
                liveMessage.outgoing,
                liveMessage.expiresAt,
                liveAt,
                liveMessage.timestamp,
                liveLatestRead,
                chatPreferences.read(channelId).historyClearedAt,
            )
        ) return
        // The alert event prefers the server-side message id, so the same message reached by
        // another path maps to the same event.
        val alertEventId = liveMessage.remoteMessageId ?: liveMessage.id
        // The block's Boolean result says whether a notification was posted. alertNew is supplied
        // by the ledger for this user and event.
        alertLedger.show(userId, alertEventId) { alertNew ->
            val existingStableNotification = context.getSystemService(NotificationManager::class.java)
                ?.activeNotifications?.any { it.id == stableNotificationId } == true
            if (auth.remoteUserId() == userId &&
                !ActiveConversationVisibility.isVisible(channelId) &&
                (alertNew && allowAlert || existingStableNotification)
            ) {
                notify(
                    stableNotificationId,
                    channelKey,
                    title,
                    body,
                    "channels",
                    NotificationCompat.CATEGORY_MESSAGE,
                    count,
                    channelId,
                    null,
                    settings.notificationPrivacy,
                    messagingStyle,
                    silentAlert = !alertNew || !allowAlert,
                    groupKey = MESSAGE_GROUP_KEY,
                    onlyAlertOnce = !alertNew || !allowAlert,
                )
            } else {
                false
            }
        }
        if (refreshSummary) reconcileMessageNotifications()
    }

    /**
     * Cancels every id scheme a conversation's notification may have used. Ids that were never
     * posted cancel without effect, so an over-broad cancel is harmless.
     */
    fun clearMessagesForChannel(
        channelId: String,
        remoteConversationId: String? = null,
        messageId: String? = null,
    ) {
        val notifications = NotificationManagerCompat.from(context)
        notifications.cancel(legacyMessageNotificationId(channelId))
        notifications.cancel(MESSAGE_NOTIFICATION_ID)
        if (!messageId.isNullOrBlank()) {
            // Per-message ids come from the raw message id hash and from
            // MessageNotificationIdentity.legacyForEvent.
            notifications.cancel(messageId.hashCode())
            notifications.cancel(MessageNotificationIdentity.legacyForEvent(messageId))
        }
        if (!remoteConversationId.isNullOrBlank()) {
            notifications.cancel(MessageNotificationIdentity.forConversation(remoteConversationId))
        } else {
            // No conversation id was passed; look it up from the stored channel.
            scope.launch {
                channelDao.get(channelId)?.remoteConversationId?.takeIf { it.isNotBlank() }?.let { storedRemoteId ->
                    notifications.cancel(MessageNotificationIdentity.forConversation(storedRemoteId))
                }
            }
        }
    }

    /**
     * Rebuilds one conversation's notification from the database without sounding an alert, for
     * example after messages are read elsewhere.
     */
    suspend fun refreshMessagesForChannel(channelId: String) {
        val channel = channelDao.get(channelId)
        if (ActiveConversationVisibility.isVisible(channelId)) {
            clearMessagesForChannel(channelId, channel?.remoteConversationId)
            reconcileMessageNotifications()
            return
        }
        val unread = unreadNotificationMessages(channelId)
        val unreadCount = unread.size
        if (unreadCount <= 0) {
            clearMessagesForChannel(channelId, channel?.remoteConversationId)
        } else {
            // The first row in the DAO's order stands in for the newest message. allowAlert =
            // false means only a notification already on screen is updated.
            val latest = unread.firstOrNull()
            // refreshSummary is off because reconcileMessageNotifications runs once below in both
            // branches.
            showNewMessages(unreadCount, channelId, latest?.id, refreshSummary = false, allowAlert = false)
        }
        reconcileMessageNotifications()
    }

    fun showPairingRequests(newCount: Int) {
        if (!currentSettings.contactRequestNotifications) return
        // Generic privacy makes notify mark this alert private on the lock screen. The silent
        // channel is chosen while DND is on.
        notify(
            REQUEST_NOTIFICATION_ID,
            if (dndEnabled()) REQUEST_SILENT_CHANNEL else REQUEST_CHANNEL,
            if (newCount == 1) "New connection request" else "$newCount new connection requests",
            "Open AnonIncog Comms to review the request.",
            "people",
            NotificationCompat.CATEGORY_SOCIAL,
            newCount,
            null,
            null,
            NotificationPrivacy.Generic,
        )
    }

    fun showContactUpdate(updateId: String, authorLabel: String?) {
        val settings = currentSettings
        if (!settings.updateNotifications) return
        syncChannels(settings)
        // Blank authors and server-style identifiers are dropped, so the title falls back to the
        // generic text.
        val cleanAuthor = authorLabel?.takeIf { it.isNotBlank() && !looksLikeBackendId(it) }
        val title = when (settings.notificationPrivacy) {
            NotificationPrivacy.Generic -> "New contact Story"
            else -> cleanAuthor?.takeIf { it.isNotBlank() }?.let { "New Story · $it" } ?: "New contact Story"
        }
        notify(
            id = CONTACT_UPDATE_NOTIFICATION_BASE + (abs(updateId.hashCode() % 500)),
            channelId = categoryChannel("contact_updates", false, settings.updateSound && !dndEnabled(settings), settings.updateVibration && !dndEnabled(settings)),
            title = title,
            body = "Open AnonIncog Comms to view the Story.",
            destination = "updates?updateId=$updateId",
            category = NotificationCompat.CATEGORY_SOCIAL,
            count = 1,
            openChannelId = null,
            messageId = null,
            privacy = settings.notificationPrivacy,
        )
    }


    /**
     * Posts without checking any user setting. Only DND decides between the normal and silent
     * release channels.
     */
    fun showAppUpdate(versionName: String, releaseNotes: String? = null) {
        val shortBody = updateNotificationBody(versionName, releaseNotes)
        notify(
            UPDATE_NOTIFICATION_ID,
            if (dndEnabled()) APP_RELEASE_SILENT_CHANNEL else APP_RELEASE_CHANNEL,
            "AnonIncog Comms update available",
            shortBody,
            "appUpdates",
            NotificationCompat.CATEGORY_STATUS,
            1,
            null,
            null,
            NotificationPrivacy.Generic,
            NotificationCompat.BigTextStyle().bigText(shortBody),
        )
    }

    /**
     * When the notes contain "NEW FEATURES:" followed later by "BUGS FIXED:", the text between
     * them and the text after the second marker become two sections of up to 900 characters each.
     * Notes such as "NEW FEATURES: dark mode BUGS FIXED: crash" give "dark mode" and "crash". Any
     * other notes are shown as one block cut to 1,500 characters.
     */
    private fun updateNotificationBody(versionName: String, releaseNotes: String?): String {
        val normalized = releaseNotes.orEmpty().trim()
        if (normalized.isBlank()) return "Version $versionName is ready. Tap to review and update."
        val featuresIndex = normalized.indexOf("NEW FEATURES:", ignoreCase = true)
        val bugsIndex = normalized.indexOf("BUGS FIXED:", ignoreCase = true)
        // A "BUGS FIXED:" marker that comes before "NEW FEATURES:" fails this test and uses the
        // single-block form.
        return if (featuresIndex >= 0 && bugsIndex > featuresIndex) {
            val featureText = normalized.substring(featuresIndex + "NEW FEATURES:".length, bugsIndex).trim().take(900)
            val bugText = normalized.substring(bugsIndex + "BUGS FIXED:".length).trim().take(900)
            buildString {
                appendLine("Version $versionName")
                appendLine()
                appendLine("New features")
                appendLine(featureText.ifBlank { "See update details in app." })
                appendLine()
                appendLine("Bugs fixed")
                append(bugText.ifBlank { "See update details in app." })
            }
        } else {
            "Version $versionName" + "\n\nWhat's new\n" + normalized.take(1_500)
        }
    }

    /**
     * Channels are created first, so the AI channel exists even if createChannels has not yet run
     * in this process.
     */
    fun showAiMessage(aiMessageId: String) {
        createChannels()
        notify(
            id = AI_NOTIFICATION_BASE + (abs(aiMessageId.hashCode() % 700)),
            channelId = if (dndEnabled()) AI_SILENT_CHANNEL else AI_CHANNEL,
            title = "AnonIncog AI",
            body = "I have an update for you. Tap to open.",
            destination = "aiChat?prompt=",
            category = NotificationCompat.CATEGORY_MESSAGE,
            count = 1,
            openChannelId = null,
            messageId = null,
            privacy = NotificationPrivacy.Generic,
        )
    }

    /**
     * Builds and posts one notification and returns whether it was posted. It returns false only
     * when Android 13 or later denies POST_NOTIFICATIONS.
     */
    private fun notify(
        id: Int,
        channelId: String,
        title: String,
        body: String?,
        destination: String,
        category: String,
        count: Int,
        openChannelId: String?,
        messageId: String?,
        privacy: NotificationPrivacy,
        style: NotificationCompat.Style? = null,
        silentAlert: Boolean = false,
        groupKey: String? = null,
        onlyAlertOnce: Boolean = false,
    ): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false

        val launch = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("open_destination", destination)
            if (!openChannelId.isNullOrBlank()) putExtra("open_channel_id", openChannelId)
            if (!messageId.isNullOrBlank()) putExtra("open_message_id", messageId)
        }
        // Intents that differ only in extras count as equal to PendingIntent, so each notification
        // id is used as its own request code. Otherwise FLAG_UPDATE_CURRENT would overwrite
        // another notification's destination and ids.
        val pending = PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // This redacted copy is what a secure lock screen shows in place of a private
        // notification.
        val publicNotification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(com.evterio.comm.R.drawable.ic_stat_anonincog)
            .setContentTitle("AnonIncog Comms")
            .setContentText("New private activity")
            .build()
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(com.evterio.comm.R.drawable.ic_stat_anonincog)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(onlyAlertOnce)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(category)
            .setNumber(count.coerceAtLeast(1))
            .setVisibility(if (privacy == NotificationPrivacy.Full) NotificationCompat.VISIBILITY_PUBLIC else NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotification)
        // DND is checked again here, so alerts posted on a channel that still has sound are muted
        // too.
        if (silentAlert || dndEnabled()) builder.setSilent(true)
        // Without a MessagingStyle, the body is shown as expandable big text.
        if (style != null) builder.setStyle(style) else builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        if (groupKey != null) builder.setGroup(groupKey)
        NotificationManagerCompat.from(context).notify(id, builder.build())
        return true
    }

    /**
     * An existing channel is returned early and never changed, which is why its behaviour is
     * encoded in the id. The pattern 0, 180, 120, 180 means no delay, two 180 ms pulses and a 120
     * ms gap.
     */
    private fun ensureAlertChannel(id: String, name: String, description: String, high: Boolean, sound: Boolean, vibration: Boolean) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(id) != null) return
        manager.createNotificationChannel(NotificationChannel(id, name, if (high) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT).apply {
            this.description = description
            lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
            enableVibration(vibration)
            if (vibration) vibrationPattern = longArrayOf(0, 180, 120, 180)
            if (sound) setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            else setSound(null, null)
        })
    }

    private fun dndEnabled(settings: Settings = currentSettings): Boolean = settings.doNotDisturb || CommsDoNotDisturb.isEnabled(context)

    /**
     * For example, high priority with sound and no vibration gives
     * "anonincog_messages_v2_high_10".
     */
    private fun categoryChannel(prefix: String, high: Boolean, sound: Boolean, vibration: Boolean): String =
        "anonincog_${prefix}_v2_${if (high) "high" else "normal"}_${if (sound) 1 else 0}${if (vibration) 1 else 0}"

    /**
     * Picks, in order, the private nickname, then a display name other than "AnonIncog User", then
     * a callsign that does not look like a server id. If none qualifies it returns "AnonIncog
     * contact", and showNewMessages compares against that exact string.
     */
    private fun safeContactName(contact: ContactEntity?): String {
        val nickname = contact?.privateNickname?.trim().orEmpty().takeIf { it.isNotBlank() }
        if (nickname != null) return nickname
        val profileName = contact?.displayName?.trim().orEmpty()
            .takeIf { it.isNotBlank() && !it.equals("AnonIncog User", ignoreCase = true) }
        if (profileName != null) return profileName
        val callsign = contact?.callsign?.trim().orEmpty().takeIf { it.isNotBlank() && !looksLikeBackendId(it) }
        return callsign ?: "AnonIncog contact"
    }

    /** Detects UUID-like or server-generated identifiers that should not be shown as names. */
    private fun looksLikeBackendId(value: String): Boolean {
        val normalized = value.trim()
        val compact = normalized.replace("-", "")
        // A 36-character value with four dashes has the shape of a standard UUID. The second rule
        // also catches long undashed alphanumeric tokens of 24 or more characters.
        if (normalized.length == 36 && normalized.count { it == '-' } == 4) return true
        if (compact.length >= 24 && compact.all { it.isLetterOrDigit() }) return true
        return normalized.startsWith("ANON-", ignoreCase = true)
    }

    /**
     * A null or blank channel id collapses to the shared MESSAGE_NOTIFICATION_ID.
     */
    private fun legacyMessageNotificationId(channelId: String?): Int =
        channelId?.takeIf { it.isNotBlank() }?.let { "message:$it".hashCode() } ?: MESSAGE_NOTIFICATION_ID

    private fun MessageEntity.isExpired(): Boolean = status == "Burned" || expiresAt?.let { it <= System.currentTimeMillis() } == true

    /**
     * A decryption failure gives an empty preview rather than an exception. The text is trimmed
     * and cut to 180 characters.
     */
    private fun messagePreview(entity: MessageEntity): String =
        runCatching { crypto.decryptMessage(entity.encryptedBody) }.getOrNull()?.trim()?.take(180) ?: ""

    /**
     * Fixed ids are 2100 for the summary, 2101 for the shared message fallback, 2102 for requests
     * and 2103 for app updates. Hashed ids fill 2250..2749 for Stories and 2750..3449 for AI
     * messages.
     */
    companion object {
        private const val REQUEST_CHANNEL = "anonincog_connection_requests"
        private const val REQUEST_SILENT_CHANNEL = "anonincog_connection_requests_silent"
        const val APP_RELEASE_CHANNEL = "anonincog_app_releases"
        private const val APP_RELEASE_SILENT_CHANNEL = "anonincog_app_releases_silent"
        private const val AI_CHANNEL = "anonincog_owner_ai"
        private const val AI_SILENT_CHANNEL = "anonincog_owner_ai_silent"
        private const val REQUEST_NOTIFICATION_ID = 2102
        private const val UPDATE_NOTIFICATION_ID = 2103
        private const val CONTACT_UPDATE_NOTIFICATION_BASE = 2250
        private const val AI_NOTIFICATION_BASE = CONTACT_UPDATE_NOTIFICATION_BASE + 500
        private const val MESSAGE_NOTIFICATION_ID = 2101
        const val MESSAGE_GROUP_KEY = "anonincog_messages"
        private const val MESSAGE_SUMMARY_NOTIFICATION_ID = 2100
    }
}
