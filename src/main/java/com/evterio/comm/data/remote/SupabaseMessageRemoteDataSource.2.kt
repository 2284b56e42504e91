package com.evterio.comm.data.remote

import android.util.Log
import com.evterio.comm.core.security.DeviceEncryptionManager
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.attachment.AttachmentCodec
import com.evterio.comm.data.attachment.AttachmentWireMessage
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ChannelMemberDao
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.MessageAttachmentDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.data.sync.DisappearingMessageScheduler
import com.evterio.comm.domain.model.CryptoResult
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.trustStatusOf
import com.evterio.comm.domain.repository.ConversationRemoteDataSource
import com.evterio.comm.domain.repository.CryptoManager
import com.evterio.comm.domain.repository.DeviceRemoteDataSource
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.RemoteDevice
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.storage.BucketApi
import io.github.jan.supabase.storage.storage
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

@Singleton
class SupabaseMessageRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val identityManager: LocalIdentityManager,
    private val messages: MessageDao,
    private val outbox: OutboxMessageDao,
    private val channels: ChannelDao,
    private val channelMembers: ChannelMemberDao,
    private val contacts: ContactDao,
    private val deviceRemote: DeviceRemoteDataSource,
    private val conversationRemote: ConversationRemoteDataSource,
    private val crypto: CryptoManager,
    private val encryption: DeviceEncryptionManager,
    private val attachments: MessageAttachmentDao,
    private val disappearing: DisappearingMessageScheduler,
) : MessageRemoteDataSource {
    // Sends a queued local message: checks auth and identity, resolves the remote
    // conversation, recipients and their trusted devices, prepares any attachment,
    // reconciles with an already accepted server copy, encrypts and sends, and
    // records the outcome locally.
    override suspend fun sendQueued(messageId: String): RemoteResult<String> {
        // Only the first 8 characters of the id are logged.
        Log.i(
            "AnonIncogFlow",
            "SupabaseMessageRemoteDataSource.sendQueued entry messageId=${messageId.take(8)}",
        )
        // Auth failures are retryable so the message stays queued rather than failing.
        if (!auth.ensureAuthenticated()) {
            Log.w(
                "AnonIncogAttachment",
                "id=${messageId.take(8)} stage=prereq_auth_missing",
            )
            Log.e(
                "AnonIncogFlow",
                "SupabaseMessageRemoteDataSource.sendQueued error code=AUTH_REQUIRED retryable=true",
            )
            return RemoteResult.Failure(
                "AUTH_REQUIRED",
                "Message remains queued until authentication is restored",
                retryable = true,
            )
        }
        val userId = auth.remoteUserId()
        if (userId == null) {
            Log.w(
                "AnonIncogAttachment",
                "id=${messageId.take(8)} stage=prereq_auth_missing",
            )
            Log.e(
                "AnonIncogFlow",
                "SupabaseMessageRemoteDataSource.sendQueued error code=AUTH_REQUIRED retryable=true",
            )
            return RemoteResult.Failure(
                "AUTH_REQUIRED",
                "Message remains queued until authentication is restored",
                retryable = true,
            )
        }
        val identity = identityManager.getOrCreate()
        // Without the local row there is nothing to resend, so this failure is final.
        val message = messages.get(messageId)
            ?: run {
                Log.w(
                    "AnonIncogAttachment",
                    "id=${messageId.take(8)} stage=prereq_message_missing",
                )
                Log.e(
                    "AnonIncogFlow",
                    "SupabaseMessageRemoteDataSource.sendQueued error code=MESSAGE_MISSING retryable=false",
                )
                return RemoteResult.Failure(
                    "MESSAGE_MISSING",
                    "Queued message is missing",
                    retryable = false,
                )
            }
        // A missing parent cannot recover, so that failure is final. A parent without a remote id
        // is retryable, because the reply waits for the parent to sync.
        val replyToRemoteMessageId = message.replyToId?.let { quotedLocalId ->
            val quotedMessage = messages.get(quotedLocalId)
                ?: return RemoteResult.Failure(
                    "REPLY_PARENT_MISSING",
                    "Original message is no longer available",
                    retryable = false,
                )
            quotedMessage.remoteMessageId
                ?: return RemoteResult.Failure(
                    "REPLY_PARENT_PENDING_SYNC",
                    "Reply is waiting for the original message to sync",
                    retryable = true,
                )
        }
        val channel = channels.get(message.channelId)
            ?: run {
                Log.w(
                    "AnonIncogAttachment",
                    "id=${messageId.take(8)} stage=prereq_channel_missing",
                )
                Log.e(
                    "AnonIncogFlow",
                    "SupabaseMessageRemoteDataSource.sendQueued error code=CONVERSATION_MISSING retryable=false",
                )
                return RemoteResult.Failure(
                    "CONVERSATION_MISSING",
                    "Conversation is unavailable",
                    retryable = false,
                )
            }
        // A direct chat without a remote conversation is created or looked up first.
        val conversationId = channel.remoteConversationId ?: run {
            // Only direct chats can be created here; a group waits until its remote conversation
            // exists.
            if (channel.type != "Direct") {
                return RemoteResult.Failure(
                    "GROUP_PENDING_SYNC",
                    "Conversation is waiting for remote creation",
                    retryable = true,
                )
            }
            val directContact = channel.remoteContactId?.let { contacts.get(it) }
                ?: return RemoteResult.Failure(
                    "CONTACT_MISSING",
                    "Direct-message contact is unavailable",
                    retryable = false,
                )
            val remoteConversation = when (
                val created = conversationRemote.createOrGetDirect(
                    InRangeContact(
                        directContact.id,
                        directContact.deviceId,
                        directContact.callsign,
                        directContact.displayName,
                        directContact.publicIdentityKey,
                        directContact.keyFingerprint,
                        trustStatusOf(directContact.trustStatus),
                        directContact.createdAt,
                        directContact.remoteUserId,
                        directContact.keyAlgorithm,
                        directContact.keyVersion,
                        directContact.lastRemoteSyncAt,
                    ),
                )
            ) {
                is RemoteResult.Success -> created.value
                is RemoteResult.Failure -> return created
            }
            // The conversation id is read back from the local channel rather than taken from the
            // returned value. That value is only used as a fallback channel id, so the link must
            // already be stored locally; otherwise the send fails as retryable.
            channels.get(channel.id)?.remoteConversationId
                ?: channels.get(remoteConversation)?.remoteConversationId
                ?: return RemoteResult.Failure(
                    "CONVERSATION_LINK_FAILED",
                    "The direct chat could not be linked to its remote conversation",
                    retryable = true,
                )
        }
        // A direct chat needs the contact's remote user id. A group member counts if it has its
        // own remote user id, or else a trusted contact with one. Other members are dropped and
        // duplicates removed, and an empty result fails as retryable.
        val recipients = when (channel.type) {
            "Direct" -> {
                val contact = channel.remoteContactId?.let { contacts.get(it) }
                    ?: return RemoteResult.Failure(
                        "CONTACT_MISSING",
                        "Direct-message contact is unavailable",
                        retryable = false,
                    )
                listOf(
                    contact.remoteUserId
                        ?: return RemoteResult.Failure(
                            "CONTACT_NOT_REMOTE",
                            "Contact has no remote identity",
                            retryable = false,
                        ),
                )
            }
            else -> channelMembers.rows(channel.id)
                .mapNotNull { member ->
                    member.remoteUserId
                        ?: contacts.get(member.contactId)
                            ?.takeIf { contact -> contact.trustStatus == "Trusted" }
                            ?.remoteUserId
                }
                .distinct()
                .takeIf { it.isNotEmpty() }
                ?: return RemoteResult.Failure(
                    "GROUP_MEMBERS_UNAVAILABLE",
                    "Group members are not ready for encrypted delivery",
                    retryable = true,
                )
        }
        val recipientDevices = mutableListOf<RemoteDevice>()
        recipients.forEach { recipientUserId ->
            when (val devices = deviceRemote.trustedDevices(recipientUserId)) {
                is RemoteResult.Success -> {
                    // One recipient without a trusted device fails the whole send, so no member
                    // receives a partial delivery.
                    if (devices.value.isEmpty()) {
                        return RemoteResult.Failure(
                            "RECIPIENT_DEVICE_PENDING",
                            "The recipient has no trusted device ready for encrypted messages",
                            retryable = true,
                        )
                    }
                    recipientDevices += devices.value
                }
                is RemoteResult.Failure -> return devices
            }
        }
        // The message is also encrypted for the sender's own trusted devices and this device.
        val senderDevices = when (
            val devices = deviceRemote.trustedDevices(userId)
        ) {
            is RemoteResult.Success -> devices.value
            is RemoteResult.Failure -> return devices
        }
        // Keys are mapped by device id, so a device listed twice keeps only its last key, and a
        // sender device with the same id as a recipient device overrides it.
        val destinationDeviceKeys = (recipientDevices + senderDevices)
            .associate { device -> device.id to device.publicKey }
            .toMutableMap()
        // This device is always included with the local identity key, even when the server list
        // omits it or lists a different key for the same id.
        destinationDeviceKeys[identity.deviceId] = identity.publicIdentityKey

        // If the local body cannot be decrypted, no retry can help, so the failure is final.
        val plaintext = runCatching {
            crypto.decryptMessage(message.encryptedBody)
        }.getOrElse {
            return RemoteResult.Failure(
                "LOCAL_DECRYPTION_FAILED",
                "Local queued message could not be decrypted",
                retryable = false,
            )
        }

        val attachment = attachments.getForMessage(message.id)
        val finalPlaintext: String
        var attachmentBucket: BucketApi? = null
        var encryptedFile: File? = null
        var uploadedAttachment: MessageAttachmentWriteRow? = null
        if (attachment != null) {
            // A cancelled attachment is never uploaded.
            if (attachment.status == "Cancelled") {
                return RemoteResult.Failure(
                    "ATTACHMENT_CANCELLED",
                    "Attachment transfer cancelled",
                    retryable = false,
                )
            }
            val ciphertextPath = attachment.encryptedCachePath
                ?: return RemoteResult.Failure(
                    "ATTACHMENT_FILE_MISSING",
                    "Prepared attachment is missing",
                    retryable = false,
                )
            val ciphertext = File(ciphertextPath)
            // A zero-length file is treated the same as a missing one.
            if (!ciphertext.exists() || ciphertext.length() <= 0) {
                return RemoteResult.Failure(
                    "ATTACHMENT_FILE_MISSING",
                    "Prepared attachment is missing",
                    retryable = false,
                )
            }
            val encryptedSecret = attachment.encryptedSecret
                ?: return RemoteResult.Failure(
                    "ATTACHMENT_SECRET_MISSING",
                    "Attachment key is unavailable",
                    retryable = false,
                )
            // Decryption or decoding errors are collapsed into one non-retryable failure.
            val secret = runCatching {
                AttachmentCodec.decodeSecret(crypto.decryptMessage(encryptedSecret))
            }.getOrNull()
                ?: return RemoteResult.Failure(
                    "ATTACHMENT_SECRET_INVALID",
                    "Attachment key is invalid",
                    retryable = false,
                )
            val ciphertextHash = attachment.ciphertextSha256
                ?: return RemoteResult.Failure(
                    "ATTACHMENT_HASH_MISSING",
                    "Attachment integrity data is unavailable",
                    retryable = false,
                )
            // The path is deterministic per message and attachment, for example "c1/u1/m1/a1.bin",
            // so every retry targets the same storage object.
            val objectPath = "$conversationId/$userId/${message.id}/${attachment.id}.bin"
            // Placeholder text such as "Photo" or "File: report.pdf" is not sent as a caption.
            // Only other non-blank text is kept.
            val originalCaption = plaintext.takeIf {
                it.isNotBlank() &&
                    it != "Photo" &&
                    it != "Video" &&
                    it != "Audio" &&
                    !it.startsWith("File: ")
            }
            finalPlaintext = AttachmentCodec.encode(
                AttachmentWireMessage(
                    attachmentId = attachment.id,
                    displayName = attachment.displayName,
                    mimeType = attachment.mimeType,
                    sizeBytes = attachment.sizeBytes,
                    objectPath = objectPath,
                    ciphertextSha256 = ciphertextHash,
                    secret = secret,
                    originalCaption = originalCaption,
                    viewOnce = attachment.viewOnce,
                ),
            )
            attachmentBucket = client.storage.from("message-attachments")
            encryptedFile = ciphertext
            uploadedAttachment = MessageAttachmentWriteRow(
                id = attachment.id,
                messageId = message.id,
                conversationId = conversationId,
                senderUserId = userId,
                storagePath = objectPath,
                ciphertextSizeBytes = ciphertext.length(),
                ciphertextSha256 = ciphertextHash,
                mimeType = attachment.mimeType.take(120),
            )
        } else {
            finalPlaintext = plaintext
        }

        // A previous attempt may already have been accepted by the server.
        val existingRemote = runCatching {
            // Reconciliation matches on client_message_id, and only a row whose sender is the
            // current user counts. A lookup or decode failure yields null, so the send goes ahead
            // with a fresh insert.
            val data = client.from("messages").select(Columns.ALL) {
                filter {
                    eq("client_message_id", message.id)
                }
            }.data
            val expectedType = "List<${MessageRow::class.simpleName}>"
            // A single object is wrapped as a one-element list, and JSON null or no data means no
            // rows. Any other shape is treated as a decode failure.
            val array = when (
                val element = SupabaseResponseDecoder.normalized(data, "messages.reconcile.outgoing")
            ) {
                is JsonArray -> element
                is JsonObject -> JsonArray(listOf(element))
                JsonNull, null -> JsonArray(emptyList())
                else -> null
            }
            val decoded: SupabaseDecoded<List<MessageRow>> = if (array == null) {
                val meta = SupabaseResponseDecoder.inspect(data, "messages.reconcile.outgoing", expectedType)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, false)
            } else {
                try {
                    val rows = array.map { element ->
                        SupabaseResponseDecoder.json.decodeFromJsonElement(MessageRow.serializer(), element)
                    }
                    val meta = SupabaseResponseDecoder.inspect(data, "messages.reconcile.outgoing", expectedType)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Value(rows, meta)
                } catch (error: Throwable) {
                    val meta = SupabaseResponseDecoder.inspect(
                        data,
                        "messages.reconcile.outgoing",
                        expectedType,
                        error,
                    )
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Failure(meta, false)
                }
            }
            when (decoded) {
                is SupabaseDecoded.Value -> decoded.value.firstOrNull { row -> row.senderUserId == userId }
                is SupabaseDecoded.Failure -> null
            }
        }.onFailure {
            Log.w(
                "AnonIncogSend",
                "id=${message.id.take(8)} stage=reconcile_lookup_failed",
                it,
            )
        }.getOrNull()

        // The server already holds the message, so nothing is encrypted or inserted again and the
        // file is not re-uploaded. Only the attachment row is upserted, and if that fails it is
        // only logged; the send still reports success.
        if (existingRemote != null) {
            if (uploadedAttachment != null) {
                runCatching {
                    client.from("message_attachments").upsert(
                        listOf(uploadedAttachment),
                    ) { onConflict = "id" }
                }.onFailure {
                    Log.w(
                        "AnonIncogAttachment",
                        "id=${message.id.take(8)} stage=reconcile_attachment_row_failed",
                        it,
                    )
                }
            }
            // The attachment and its write row are set together, so both are present whenever
            // there was an attachment.
            attachment?.let {
                uploadedAttachment?.let { row ->
                    attachments.markUploaded(it.id, row.storagePath, row.ciphertextSha256.orEmpty())
                }
            }
            messages.markRemote(
                message.id,
                "Sent",
                existingRemote.id,
                existingRemote.burnAt?.let(::parseOptionalTime),
            )
            outbox.deleteForMessage(message.id)
            disappearing.scheduleNext()
            Log.i(
                "AnonIncogSend",
                "id=${message.id.take(8)} stage=remote_already_accepted reconciled=true",
            )
            return RemoteResult.Success(existingRemote.id)
        }

        val confidentialPackage = encryption.encryptForDevices(
            plaintext = finalPlaintext,
            localMessageId = message.id,
            conversationId = conversationId,
            senderUserId = userId,
            senderDeviceId = identity.deviceId,
            recipientDeviceKeys = destinationDeviceKeys,
        )
        // Encryption failures are final, with the error passed through safeCode.
        if (confidentialPackage !is CryptoResult.Success) {
            return RemoteResult.Failure(
                safeCode((confidentialPackage as CryptoResult.Failure).error),
                "Message encryption failed",
                retryable = false,
            )
        }
        val encryptedPackage = confidentialPackage.value
        // The file is uploaded first, then the attachment row is written, then the message is
        // inserted. Both upload and row use upsert on a stable path and id, so a retry after a
        // failed insert overwrites rather than duplicates.
        val sendResult = safeRemote("MESSAGE_SEND_FAILED") {
            val bucket = attachmentBucket
            val file = encryptedFile
            val attachmentRow = uploadedAttachment
            if (attachment != null && bucket != null && file != null && attachmentRow != null) {
                bucket.upload(attachmentRow.storagePath, file.readBytes()) { upsert = true }
                client.from("message_attachments").upsert(listOf(attachmentRow)) { onConflict = "id" }
                attachments.markUploaded(
                    attachment.id,
                    attachmentRow.storagePath,
                    attachmentRow.ciphertextSha256.orEmpty(),
                )
            }
            // The inserted row is selected back so that the server-assigned id and burn time are
            // stored locally.
            val sent = client.from("messages").insert(
                MessageWriteRow(
                    clientMessageId = message.id,
                    conversationId = conversationId,
                    senderUserId = userId,
                    senderDeviceId = identity.deviceId,
                    replyToMessageId = replyToRemoteMessageId,
                    encryptedPackage = encryptedPackage,
                ),
            ) { select() }.decodeSingle<MessageRow>()
            messages.markRemote(
                message.id,
                "Sent",
                sent.id,
                sent.burnAt?.let(::parseOptionalTime),
            )
            outbox.deleteForMessage(message.id)
            disappearing.scheduleNext()
            RemoteResult.Success(sent.id)
        }
        // A failure without an attachment, or any success, is returned unchanged. The local
        // attachment and message status get a normalized code, but the returned failure keeps its
        // original code.
        if (sendResult !is RemoteResult.Failure || attachment == null) {
            return sendResult
        }
        val remoteFailure = sendResult
        // Codes already in a known family are kept. Others are mapped by substring, for example
        // "NETWORK_ERROR" becomes "ATTACHMENT_NETWORK", and anything unmatched becomes
        // "ATTACHMENT_UPLOAD_FAILED".
        val code = remoteFailure.code
            .takeIf { raw ->
                raw.startsWith("ATTACHMENT_") ||
                    raw.startsWith("AUTH_") ||
                    raw.startsWith("CONTACT_") ||
                    raw.startsWith("MESSAGE_") ||
                    raw.startsWith("CONVERSATION_") ||
                    raw.startsWith("GROUP_")
            }
            ?: when {
                remoteFailure.code.contains("RLS", ignoreCase = true) ||
                    remoteFailure.code.contains("POLICY", ignoreCase = true) ->
                    "ATTACHMENT_RLS_DENIED"
                remoteFailure.code.contains("TIMEOUT", ignoreCase = true) ->
                    "ATTACHMENT_TIMEOUT"
                remoteFailure.code.contains("NETWORK", ignoreCase = true) ||
                    remoteFailure.code.contains("SERVER", ignoreCase = true) ->
                    "ATTACHMENT_NETWORK"
                remoteFailure.code.contains("SERIALIZATION", ignoreCase = true) ->
                    "ATTACHMENT_SERIALIZATION"
                else -> "ATTACHMENT_UPLOAD_FAILED"
            }
        // A cancellation resets progress to 0 instead of marking the attachment failed.
        if (remoteFailure.code == "ATTACHMENT_CANCELLED") {
            attachments.updateProgress(attachment.id, "Cancelled", 0)
        } else {
            attachments.markFailed(attachment.id, code)
        }
        // The message carries the same normalized code as its attachment.
        messages.updateStatus(message.id, "Failed", code)
        return sendResult
    }

}
