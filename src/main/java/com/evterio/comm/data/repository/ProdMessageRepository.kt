/*
 * Stores chat messages in Room, keeping bodies encrypted at rest. Sending writes the message row
 * and an outbox row in one transaction, then tries an immediate remote send; a retryable failure
 * hands the message to a background worker. The read flow joins the message table, per-channel
 * hidden and cleared state, settings and a one-second clock, so hidden, cleared, burned and
 * expired rows drop out and receipt status is worked out when the list is built. Local removal
 * deletes cached attachment files first, then the attachment, outbox and message rows in one
 * transaction. Edit and delete-for-everyone check ownership and state locally before calling the
 * remote side.
 */
package com.evterio.comm.data.repository

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import com.evterio.comm.core.settings.ChatPreferencesStore
import com.evterio.comm.core.sync.MultiDeviceChatSyncRepository
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.MessageAttachmentDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.data.local.database.InRangeDatabase
import com.evterio.comm.data.local.entity.MessageEntity
import com.evterio.comm.data.local.entity.OutboxMessageEntity
import com.evterio.comm.data.sync.DisappearingMessageScheduler
import com.evterio.comm.data.sync.OutboxWorker
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.model.Message
import com.evterio.comm.domain.model.MessageStatus
import com.evterio.comm.domain.model.destructTimerOf
import com.evterio.comm.domain.model.messageStatusOf
import com.evterio.comm.domain.repository.CryptoManager
import com.evterio.comm.domain.repository.MessageRepository
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import com.evterio.comm.domain.repository.SettingsRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

class ProdMessageRepository @Inject constructor(
    private val dao: MessageDao,
    private val channels: ChannelDao,
    private val outbox: OutboxMessageDao,
    private val attachments: MessageAttachmentDao,
    private val database: InRangeDatabase,
    private val crypto: CryptoManager,
    private val remote: RemoteMessagingRepository,
    private val settingsRepository: SettingsRepository,
    private val chatPreferencesStore: ChatPreferencesStore,
    private val multiDeviceSync: MultiDeviceChatSyncRepository,
    private val disappearing: DisappearingMessageScheduler,
    @ApplicationContext private val context: Context,
) : MessageRepository {

    /**
     * Cold flow that emits the current time at once and then every second without end. Each
     * collector of messages() gets its own ticker, which lets a row vanish when its expiresAt
     * passes even if the table never changes.
     */
    private fun expiryTicker(): Flow<Long> = flow {
        while (true) {
            emit(System.currentTimeMillis())
            delay(1_000)
        }
    }

    /**
     * combine re-runs the whole filter, decrypt and map pass whenever any source emits, so at
     * least once a second while collected. historyClearedAt uses a strict comparison: a row
     * stamped exactly at the clear time is hidden. A null expiresAt counts as never expiring.
     */
    override fun messages(channelId: String): Flow<List<Message>> = combine(
        dao.observe(channelId),
        chatPreferencesStore.observe(channelId),
        settingsRepository.settings,
        expiryTicker(),
    ) { rows, prefs, settings, now ->
        rows.filter { !prefs.hiddenMessageIds.contains(it.id) }
            .filter { it.timestamp > prefs.historyClearedAt }
            .filter { it.status != "Burned" }
            .filter { (it.expiresAt ?: Long.MAX_VALUE) > now }
            .map { e ->
            val body = runCatching { crypto.decryptMessage(e.encryptedBody) }.getOrElse { "Unable to decrypt message" }
            // A row that fails to decrypt still appears, with a fixed placeholder body, instead of
            // making the flow throw.
            Message(
                id = e.id,
                channelId = e.channelId,
                sender = e.sender,
                body = body,
                timestamp = e.timestamp,
                outgoing = e.outgoing,
                status = effectiveMessageStatus(e, settings.readReceipts),
                destructTimer = destructTimerOf(e.destructTimer),
                replyToId = e.replyToId,
                remoteMessageId = e.remoteMessageId,
                deliveredAt = e.deliveredAt,
                readAt = e.readAt,
                safeErrorCode = e.safeErrorCode,
                encryptionVersion = e.encryptionVersion,
                editedAt = e.editedAt,
                editRevision = e.editRevision,
            )
        }
    }

    /** Derives delivery/read receipts from stored state (server truth > local status). */
    private fun effectiveMessageStatus(row: MessageEntity, readReceiptsEnabled: Boolean): MessageStatus {
        // Incoming rows keep their stored status as is. For outgoing rows the checks run in
        // precedence order, and a stored Failed wins over any receipt timestamp.
        val local = messageStatusOf(row.status)
        if (!row.outgoing) return local
        if (local == MessageStatus.Failed) return MessageStatus.Failed
        // With read receipts off, a readAt timestamp falls through to the next check and shows as
        // Delivered.
        if (readReceiptsEnabled && row.readAt != null) return MessageStatus.Read
        if (row.deliveredAt != null || row.readAt != null) return MessageStatus.Delivered
        if (local == MessageStatus.Read) {
            return if (readReceiptsEnabled) MessageStatus.Read else MessageStatus.Delivered
        }
        if (local == MessageStatus.Delivered) return MessageStatus.Delivered
        // A server id alone upgrades a row to Sent. Example: outgoing status "Queued",
        // remoteMessageId "abc", both receipt timestamps null, so it shows Sent.
        if (!row.remoteMessageId.isNullOrBlank() || local == MessageStatus.Sent) return MessageStatus.Sent
        return local
    }

    override suspend fun send(
        channelId: String,
        text: String,
        timer: DestructTimer,
        replyToId: String?,
    ): RemoteResult<String> {
        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // Message and outbox rows are written together so neither exists without the other. The
        // body is encrypted inside this block, so an encryption error aborts the transaction and
        // nothing is stored.
        database.withTransaction {
            dao.insert(
                MessageEntity(
                    id = id,
                    channelId = channelId,
                    sender = "You",
                    encryptedBody = crypto.encryptMessage(text),
                    timestamp = now,
                    outgoing = true,
                    status = "Queued",
                    destructTimer = timer.name,
                    replyToId = replyToId,
                ),
            )
            outbox.insert(
                OutboxMessageEntity(
                    id = UUID.randomUUID().toString(),
                    messageId = id,
                    createdAt = now,
                ),
            )
        }
        // Only the first eight characters of each id are logged.
        Log.i("AnonIncogSend", "id=${id.take(8)} channel=${channelId.take(8)} stage=local_queue_created")
        // The remote call gets only the local id, not the text.
        val result = remote.sendEncryptedMessage(id)
        return when (result) {
            is RemoteResult.Success -> {
                Log.i("AnonIncogSend", "id=${id.take(8)} stage=remote_send_success")
                disappearing.scheduleNext()
                // Success returns the locally generated UUID, not a server id.
                RemoteResult.Success(id)
            }
            is RemoteResult.Failure -> {
                Log.w(
                    "AnonIncogSend",
                    "id=${id.take(8)} stage=remote_send_failed code=${result.code} retryable=${result.retryable}",
                )
                // The failure is recorded locally, and the same Failure is returned to the caller.
                recordSendFailure(id, result)
                result
            }
        }
    }

    /**
     * Manual retry resets attachment progress to Queued at 0 and the message status to Queued. It
     * then creates an outbox row if none exists, or resets the existing one, before sending
     * straight away. These writes are not wrapped in a transaction.
     */
    override suspend fun retry(messageId: String): RemoteResult<Unit> {
        Log.i("AnonIncogRetry", "id=${messageId.take(8)} stage=manual_retry_started")
        val attachment = attachments.getForMessage(messageId)
        if (attachment == null) {
            Log.i("AnonIncogRetry", "id=${messageId.take(8)} stage=attachment_found has_attachment=false")
        } else {
            attachments.updateProgress(attachment.id, "Queued", 0)
            Log.i("AnonIncogRetry", "id=${messageId.take(8)} stage=attachment_found has_attachment=true")
        }
        dao.updateStatus(messageId, "Queued")
        val existing = outbox.getForMessage(messageId)
        if (existing == null) {
            outbox.insert(
                OutboxMessageEntity(
                    id = UUID.randomUUID().toString(),
                    messageId = messageId,
                    createdAt = System.currentTimeMillis(),
                ),
            )
        } else {
            outbox.resetForManualRetry(messageId)
        }
        Log.i("AnonIncogRetry", "id=${messageId.take(8)} stage=outbox_reset")
        Log.i("AnonIncogRetry", "id=${messageId.take(8)} stage=immediate_sync_started")
        val result = remote.sendEncryptedMessage(messageId)
        when (result) {
            is RemoteResult.Success -> {
                Log.i("AnonIncogRetry", "id=${messageId.take(8)} stage=immediate_sync_success")
                disappearing.scheduleNext()
                return RemoteResult.Success(Unit)
            }
            is RemoteResult.Failure -> {
                Log.e(
                    "AnonIncogRetry",
                    "id=${messageId.take(8)} stage=immediate_sync_failed code=${result.code} retryable=${result.retryable}",
                )
                recordSendFailure(messageId, result)
                return result
            }
        }
    }

    /**
     * On a retryable failure only the background worker is enqueued, and the message keeps its
     * Queued status. On a non-retryable failure the message is marked Failed, and its outbox row,
     * if one exists, gets the error code with Long.MAX_VALUE and true passed in.
     */
    private suspend fun recordSendFailure(id: String, result: RemoteResult.Failure) {
        if (result.retryable) {
            OutboxWorker.enqueue(context, true)
        } else {
            dao.updateStatus(id, "Failed")
            outbox.getForMessage(id)?.let { row ->
                outbox.recordFailure(row.id, result.code, Long.MAX_VALUE, true)
            }
        }
    }

    override suspend fun markRead(channelId: String) {
        val now = System.currentTimeMillis()
        // A single snapshot via first(): incoming rows that are not yet Read or Burned and have
        // not expired.
        val unreadIncoming = dao.observe(channelId).first()
            .filter { !it.outgoing && it.status !in setOf("Read", "Burned") }
            .filter { (it.expiresAt ?: Long.MAX_VALUE) > now }
        val settings = settingsRepository.settings.first()
        // Read receipts go out only for rows that have a server id, and only when the setting is
        // on. They are sent before the local update.
        if (settings.readReceipts) {
            unreadIncoming.forEach { row ->
                row.remoteMessageId?.let { remote.sendReadReceipt(it) }
            }
        }
        dao.markChannelRead(channelId, "Read", now)
        channels.clearUnread(channelId)
        // The read-through point is the newest timestamp just read. Example: unread rows at 100
        // and 250 push 250. With nothing unread, it falls back to the latest already-read incoming
        // timestamp. A null or zero value pushes nothing.
        val readThroughTs = unreadIncoming.maxOfOrNull { it.timestamp }
            ?: dao.latestReadIncomingTimestamp(channelId)
        if (readThroughTs != null && readThroughTs > 0) {
            multiDeviceSync.pushReadState(channelId, readThroughTs)
        }
        disappearing.scheduleNext()
    }

    override suspend fun burnReadMessagesOnLeave(channelId: String) {
        val remoteConversationId = channels.get(channelId)?.remoteConversationId
        val rows = dao.rowsForChannel(channelId)
        // Picks incoming Read rows with the OnRead timer whose burn has not started (expiresAt
        // null), deduplicated by server id.
        val readRemoteIds = rows.filter { row ->
            !row.outgoing &&
                row.status == "Read" &&
                row.destructTimer == "OnRead" &&
                row.expiresAt == null
        }.mapNotNull { it.remoteMessageId }
            .distinct()
        val readAt = System.currentTimeMillis()
        // The remote burn is skipped when the channel has no remote conversation id or no ids
        // qualify. Its result is ignored, and the local burn start below runs either way.
        if (!remoteConversationId.isNullOrBlank() && readRemoteIds.isNotEmpty()) {
            remote.burnReadMessagesOnLeave(remoteConversationId, readRemoteIds)
        }
        dao.startReadBurnsForChannel(channelId, readAt)
        // Uses scheduleNow rather than scheduleNext, since burns have just been started.
        disappearing.scheduleNow()
    }

    private suspend fun purgeLocalMessage(messageId: String) {
        // Cache file deletion happens outside the transaction, and runCatching swallows I/O
        // errors. A leftover file does not stop the rows from being removed.
        attachments.getForMessage(messageId)?.encryptedCachePath?.let { path ->
            runCatching {
                val file = File(path)
                if (file.exists()) file.delete()
            }
        }
        database.withTransaction {
            attachments.deleteForMessage(messageId)
            outbox.deleteForMessage(messageId)
            dao.deleteById(messageId)
        }
    }

    override suspend fun deleteLocal(messageId: String) {
        // An unknown id is a silent no-op. Hiding the id as well as purging keeps messages()
        // filtering it if the row comes back.
        val row = dao.get(messageId) ?: return
        chatPreferencesStore.hideMessages(row.channelId, setOf(messageId))
        purgeLocalMessage(messageId)
    }

    override suspend fun clearLocalChat(channelId: String) {
        // A blank channel id returns without touching anything.
        if (channelId.isBlank()) return
        val clearedAt = System.currentTimeMillis()
        // The clear timestamp is recorded first, so the flow hides these rows even before the
        // deletes finish.
        chatPreferencesStore.clearLocalHistory(channelId, clearedAt)
        // Message and attachment rows are read before the transaction. Outbox rows are removed per
        // message id because they are keyed by message, not channel.
        val rows = dao.rowsForChannel(channelId)
        val attachmentRows = attachments.rowsForChannel(channelId)
        attachmentRows.forEach { row ->
            row.encryptedCachePath?.let { path ->
                runCatching {
                    val file = File(path)
                    if (file.exists()) file.delete()
                }
            }
        }
        database.withTransaction {
            rows.forEach { row ->
                outbox.deleteForMessage(row.id)
            }
            attachments.deleteForChannel(channelId)
            dao.deleteForChannel(channelId)
            channels.clearUnread(channelId)
        }
        disappearing.scheduleNext()
    }

    override suspend fun edit(messageId: String, text: String): RemoteResult<Unit> {
        // Trimmed text is both validated and sent. The length limit is inclusive: 10,000
        // characters pass and 10,001 fail.
        val trimmed = text.trim()
        if (trimmed.isBlank()) {
            return RemoteResult.Failure("EDIT_EMPTY", "Message cannot be empty", false)
        }
        if (trimmed.length > 10_000) {
            return RemoteResult.Failure("EDIT_TOO_LONG", "Message is too long", false)
        }
        val row = dao.get(messageId)
            ?: return RemoteResult.Failure("MESSAGE_MISSING", "Message is unavailable", false)
        if (!row.outgoing) {
            return RemoteResult.Failure("NOT_MESSAGE_SENDER", "Only your own messages can be edited", false)
        }
        if (row.status in setOf("Queued", "Failed", "Burned")) {
            return RemoteResult.Failure("MESSAGE_NOT_EDITABLE", "This message cannot be edited", false)
        }
        // 15 minutes is 900,000 ms. A message exactly at the limit can still be edited; one a
        // millisecond older cannot.
        val editWindowMillis = 15 * 60 * 1000L
        if (System.currentTimeMillis() - row.timestamp > editWindowMillis) {
            return RemoteResult.Failure("EDIT_WINDOW_EXPIRED", "Messages can be edited for 15 minutes", false)
        }
        if (attachments.getForMessage(messageId) != null) {
            return RemoteResult.Failure("MESSAGE_HAS_ATTACHMENT", "Messages with attachments cannot be edited", false)
        }
        // This is the only rejection marked retryable, because the message may still get a server
        // id.
        if (row.remoteMessageId.isNullOrBlank()) {
            return RemoteResult.Failure("MESSAGE_PENDING_SYNC", "Wait for this message to finish sending", true)
        }
        return remote.editEncryptedMessage(messageId, trimmed)
    }

    override suspend fun deleteForEveryone(messageId: String): RemoteResult<Unit> {
        val row = dao.get(messageId)
            ?: return RemoteResult.Failure("MESSAGE_MISSING", "Message is unavailable", false)
        if (!row.outgoing) {
            return RemoteResult.Failure("NOT_MESSAGE_SENDER", "Only your own messages can be deleted for everyone", false)
        }
        // Unlike edit, a blank but non-null server id still takes the remote path. If the remote
        // delete fails, the local row is left untouched and the failure is returned.
        if (row.remoteMessageId != null) {
            val result = remote.deleteMessageForEveryone(messageId)
            if (result is RemoteResult.Failure) return result
            chatPreferencesStore.hideMessages(row.channelId, setOf(messageId))
            purgeLocalMessage(messageId)
        } else {
            // With no server id the delete stays local only, and deleteLocal fetches the row
            // again.
            deleteLocal(messageId)
        }
        return RemoteResult.Success(Unit)
    }

    override suspend fun panicHide() {
        // Intentionally a no-op.
    }
}
