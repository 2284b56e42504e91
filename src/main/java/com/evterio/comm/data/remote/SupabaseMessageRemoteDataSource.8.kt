package com.evterio.comm.data.remote

import android.util.Base64
import android.util.Log
import com.evterio.comm.core.security.DeviceEncryptionManager
import com.evterio.comm.core.settings.ChatPreferencesStore
import com.evterio.comm.data.attachment.AttachmentCodec
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.MessageAttachmentDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.data.local.entity.MessageEntity
import com.evterio.comm.data.sync.DisappearingMessagePolicy
import com.evterio.comm.data.sync.DisappearingMessageScheduler
import com.evterio.comm.domain.model.CryptoResult
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.repository.CryptoManager
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.ReceiptRemoteDataSource
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonNull

/**
 * Part of the remote message data source. This section reconciles incoming
 * message rows with local storage: tombstone filtering, edit and burn
 * handling, attachment upserts, read cursors and receipts. It uses these
 * members declared elsewhere in the class:
 *   private fun unavailableReplyLocalId(remoteMessageId: String): String
 *   private fun parseTime(value: String): Long
 *   fun parseOptionalTime(value: String): Long?
 */
@Singleton
class SupabaseMessageRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val messages: MessageDao,
    private val outbox: OutboxMessageDao,
    private val channels: ChannelDao,
    private val crypto: CryptoManager,
    private val encryption: DeviceEncryptionManager,
    private val receipts: ReceiptRemoteDataSource,
    private val attachments: MessageAttachmentDao,
    private val disappearing: DisappearingMessageScheduler,
    private val chatPreferencesStore: ChatPreferencesStore,
    private val incomingReadCursors: IncomingReadCursorStore
) : MessageRemoteDataSource {
    /**
     * Returns the number of newly inserted messages. Updates to existing rows are not counted.
     */
    private suspend fun syncRows(rows: List<MessageRow>, identity: LocalIdentity, currentUserId: String): Int {
        // Maps remote id to client id so a reply to a row later in this same batch resolves before
        // that row is inserted.
        val remoteIdentifierMap = rows.associate { row ->
            row.id to row.clientMessageId
        }
        val tombstones = client.from("conversation_user_tombstones").select {
            filter { eq("viewer_user_id", currentUserId) }
        }.decodeList<ConversationTombstoneRow>()
        val tombstoneByConversation = tombstones.associateBy { it.conversationId }
        var added = 0
        rows.forEach { row ->
            val tombstone = tombstoneByConversation[row.conversationId]
            val deletedThrough = tombstone?.hiddenThroughAt?.let(::parseOptionalTime)
            // The cutoff is inclusive: a row created exactly at hiddenThroughAt stays hidden.
            if (deletedThrough != null && parseTime(row.createdAt) <= deletedThrough) return@forEach
            // Lookup falls back to the client id because our own pending message has no remote id
            // until the server echoes it.
            val existing = messages.getByRemoteId(row.id) ?: messages.get(row.clientMessageId)
            val expiresAt = row.burnAt?.let(::parseOptionalTime)
            if (existing != null) {
                // Burned messages are never edited, re-marked or given a new expiry.
                if (existing.status == "Burned") return@forEach
                // Only a strictly higher revision is applied, so replaying the same row is a
                // no-op.
                if (row.editRevision > existing.editRevision) {
                    val envelopeData = client.from("message_key_envelopes").select {
                        filter { eq("message_id", row.id); eq("device_id", identity.deviceId) }
                    }.data
                    val simpleName = MessageEnvelopeRow::class.simpleName ?: ""
                    val element = SupabaseResponseDecoder.single(
                        SupabaseResponseDecoder.normalized(envelopeData, "message_envelopes.edit_sync")
                    )
                    val decoded: SupabaseDecoded<MessageEnvelopeRow> = if (element != null && element !is JsonNull) {
                        try {
                            val envelopeRow = SupabaseResponseDecoder.json.decodeFromJsonElement(MessageEnvelopeRow.serializer(), element)
                            val meta = SupabaseResponseDecoder.inspect(envelopeData, "message_envelopes.edit_sync", simpleName)
                            SupabaseResponseLogger.log(meta)
                            SupabaseDecoded.Value(envelopeRow, meta)
                        } catch (error: Throwable) {
                            val meta = SupabaseResponseDecoder.inspect(envelopeData, "message_envelopes.edit_sync", simpleName, error)
                            SupabaseResponseLogger.log(meta)
                            SupabaseDecoded.Failure(meta, false)
                        }
                    } else {
                        val meta = SupabaseResponseDecoder.inspect(envelopeData, "message_envelopes.edit_sync", simpleName)
                        SupabaseResponseLogger.log(meta)
                        SupabaseDecoded.Failure(meta, meta.rowCount == 0)
                    }
                    val envelope = when (decoded) {
                        is SupabaseDecoded.Value -> decoded.value
                        is SupabaseDecoded.Failure -> null
                    }
                    // Here a missing envelope only skips the edit, and reconciliation of this row
                    // continues.
                    if (envelope != null) {
                        val decrypted = encryption.decryptReceived(
                            Base64.decode(row.ciphertext, Base64.NO_WRAP),
                            Base64.decode(row.ciphertextNonce, Base64.NO_WRAP),
                            Base64.decode(envelope.encryptedKey, Base64.NO_WRAP),
                            row.id, row.conversationId, row.senderUserId, row.senderDeviceId, row.encryptionVersion
                        )
                        // A failed edit decrypt leaves the stored revision unchanged, so a later
                        // sync with the same revision tries again.
                        if (decrypted is CryptoResult.Success) {
                            messages.applyRemoteEdit(
                                existing.id,
                                crypto.encryptMessage(decrypted.value),
                                row.editedAt?.let(::parseOptionalTime) ?: System.currentTimeMillis(),
                                row.editRevision
                            )
                        }
                    }
                }
                // Our own pending message came back from the server: upload its attachment and mark it sent.
                if (existing.outgoing && existing.id == row.clientMessageId && row.senderUserId == currentUserId) {
                    val attachment = attachments.getForMessage(existing.id)
                    if (attachment != null) {
                        // Example: conversation c1, user u1, message m1 and attachment a1 give
                        // "c1/u1/m1/a1.bin".
                        val storagePath = "${row.conversationId}/$currentUserId/${existing.id}/${attachment.id}.bin"
                        // Size falls back to 0 when there is no cached encrypted file. MIME type
                        // is capped at 120 characters.
                        val writeRow = MessageAttachmentWriteRow(
                            attachment.id,
                            row.id,
                            row.conversationId,
                            currentUserId,
                            storagePath,
                            attachment.encryptedCachePath?.let { File(it).length() } ?: 0L,
                            attachment.ciphertextSha256,
                            attachment.mimeType.take(120)
                        )
                        runCatching {
                            client.from("message_attachments").upsert(listOf(writeRow)) {
                                onConflict = "id"
                            }
                        }
                        attachments.markUploaded(attachment.id, storagePath, attachment.ciphertextSha256 ?: "")
                    }
                    messages.markRemote(existing.id, "Sent", row.id, expiresAt)
                    outbox.deleteForMessage(existing.id)
                    Log.i("AnonIncogSend", "id=${existing.id.take(8)} stage=sync_reconciled_remote_acceptance")
                }
                // A past expiry triggers the scheduler immediately instead of waiting for its next
                // run.
                if (expiresAt != null) {
                    messages.setExpiresAt(existing.id, expiresAt)
                    if (expiresAt <= System.currentTimeMillis()) {
                        disappearing.scheduleNow()
                    }
                }
                // Rows stored earlier as replies to this remote id now point at the local message.
                messages.resolveReplyPlaceholder(unavailableReplyLocalId(row.id), existing.id)
            } else {
                // Rows that have already expired are never inserted.
                if (expiresAt != null && expiresAt <= System.currentTimeMillis()) return@forEach
                // Rows for conversations with no local channel are dropped and not counted.
                val channel = channels.getByRemoteId(row.conversationId) ?: return@forEach
                val clearedAt = chatPreferencesStore.read(channel.id).historyClearedAt
                // Zero means history was never cleared. Otherwise rows at or before the clear time
                // are skipped.
                if (clearedAt > 0L && parseTime(row.createdAt) <= clearedAt) return@forEach
                val envelopeData = client.from("message_key_envelopes").select {
                    filter { eq("message_id", row.id); eq("device_id", identity.deviceId) }
                }.data
                val simpleName = MessageEnvelopeRow::class.simpleName ?: ""
                val element = SupabaseResponseDecoder.single(
                    SupabaseResponseDecoder.normalized(envelopeData, "message_envelopes.sync")
                )
                val decoded: SupabaseDecoded<MessageEnvelopeRow> = if (element != null && element !is JsonNull) {
                    try {
                        val envelopeRow = SupabaseResponseDecoder.json.decodeFromJsonElement(MessageEnvelopeRow.serializer(), element)
                        val meta = SupabaseResponseDecoder.inspect(envelopeData, "message_envelopes.sync", simpleName)
                        SupabaseResponseLogger.log(meta)
                        SupabaseDecoded.Value(envelopeRow, meta)
                    } catch (error: Throwable) {
                        val meta = SupabaseResponseDecoder.inspect(envelopeData, "message_envelopes.sync", simpleName, error)
                        SupabaseResponseLogger.log(meta)
                        SupabaseDecoded.Failure(meta, false)
                    }
                } else {
                    val meta = SupabaseResponseDecoder.inspect(envelopeData, "message_envelopes.sync", simpleName)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Failure(meta, meta.rowCount == 0)
                }
                val envelope = when (decoded) {
                    is SupabaseDecoded.Value -> decoded.value
                    is SupabaseDecoded.Failure -> return@forEach
                }
                val decrypted = encryption.decryptReceived(
                    Base64.decode(row.ciphertext, Base64.NO_WRAP),
                    Base64.decode(row.ciphertextNonce, Base64.NO_WRAP),
                    Base64.decode(envelope.encryptedKey, Base64.NO_WRAP),
                    row.id, row.conversationId, row.senderUserId, row.senderDeviceId, row.encryptionVersion
                )
                // A decrypt failure still inserts the row, with placeholder text, status Failed
                // and the error code. It gets no delivered time and sends no delivery receipt.
                val decoded: String
                val decryptError: String?
                if (decrypted is CryptoResult.Success) {
                    decoded = decrypted.value
                    decryptError = null
                } else {
                    decryptError = safeCode((decrypted as CryptoResult.Failure).error)
                    decoded = "Unable to decrypt message"
                }
                // Attachment metadata is parsed only from successfully decrypted text, never from
                // the placeholder.
                val metadata = if (decryptError == null) AttachmentCodec.decode(decoded) else null
                val visibleText = metadata?.let(AttachmentCodec::displayBody) ?: decoded
                val createdAt = parseTime(row.createdAt)
                // Reply target lookup order: this batch, then local store, then a placeholder id
                // that resolveReplyPlaceholder rewrites once the target arrives.
                val localReplyTo = row.replyToMessageId?.let { remoteId ->
                    remoteIdentifierMap[remoteId]
                        ?: messages.getByRemoteId(remoteId)?.id
                        ?: unavailableReplyLocalId(remoteId)
                }
                // Incoming rows already covered by the local read cursor are stored as Read.
                val persistedRead = IncomingMessageReadPolicy.withinReadCursor(
                    row.senderUserId != currentUserId,
                    createdAt,
                    incomingReadCursors.through(currentUserId, channel.id, messages.latestReadIncomingTimestamp(channel.id))
                )
                // Status precedence: a row inside the read cursor is stored as Read even when
                // decryption failed.
                messages.insert(MessageEntity(
                    row.clientMessageId,
                    channel.id,
                    row.senderUserId,
                    crypto.encryptMessage(visibleText),
                    createdAt,
                    // Cleartext sender marker: only true for rows authored by us.
                    row.senderUserId == currentUserId,
                    if (persistedRead) "Read" else if (decryptError == null) "Delivered" else "Failed",
                    DisappearingMessagePolicy.timerFromRemote(row.burnMode, row.burnSeconds).name,
                    localReplyTo,
                    row.id,
                    if (decryptError == null) System.currentTimeMillis() else null,
                    if (persistedRead) System.currentTimeMillis() else null,
                    decryptError,
                    row.encryptionVersion,
                    expiresAt,
                    row.editedAt?.let(::parseOptionalTime),
                    row.editRevision
                ))
                messages.resolveReplyPlaceholder(unavailableReplyLocalId(row.id), row.clientMessageId)
                metadata?.let {
                    // Incoming attachments start as Available with no local file paths. The secret
                    // is stored encrypted with the local key.
                    attachments.upsert(MessageAttachmentEntity(
                        it.attachmentId,
                        row.clientMessageId,
                        channel.id,
                        AttachmentCodec.cleanDisplayName(it.displayName),
                        it.mimeType.take(120),
                        it.originalSize,
                        null,
                        null,
                        it.storagePath,
                        crypto.encryptMessage(AttachmentCodec.encodeSecret(it.secret)),
                        it.ciphertextSha256,
                        row.senderUserId == currentUserId,
                        "Available",
                        0,
                        createdAt,
                        viewOnce = it.viewOnce
                    ))
                }
                // Only incoming rows move the read cursor. The unread count is recounted from the
                // store rather than incremented.
                if (row.senderUserId != currentUserId) {
                    incomingReadCursors.reconcileIncoming(currentUserId, channel.id, createdAt) { readAt ->
                        messages.markIncomingReadThrough(channel.id, readAt, System.currentTimeMillis())
                    }
                    channels.setUnread(channel.id, messages.unreadIncomingCountForChannel(channel.id))
                }
                if (decryptError == null) {
                    receipts.delivered(row.id)
                }
                added++
            }
        }
        // Expiry is rescheduled only when new rows were inserted.
        if (added > 0) {
            disappearing.scheduleNext()
        }
        return added
    }
}
