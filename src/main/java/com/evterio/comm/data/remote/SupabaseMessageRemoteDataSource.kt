package com.evterio.comm.data.remote

import android.util.Base64
import android.util.Log
import com.evterio.comm.core.security.DeviceEncryptionManager
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.core.settings.ChatPreferencesStore
import com.evterio.comm.data.attachment.AttachmentCodec
import com.evterio.comm.data.attachment.AttachmentWireMessage
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ChannelMemberDao
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.MessageAttachmentDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.data.local.entity.MessageEntity
import com.evterio.comm.data.sync.DisappearingMessagePolicy
import com.evterio.comm.data.sync.DisappearingMessageScheduler
import com.evterio.comm.domain.model.CryptoResult
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.model.ReceiptEvidence
import com.evterio.comm.domain.model.ReceiptStateResolver
import com.evterio.comm.domain.model.trustStatusOf
import com.evterio.comm.domain.repository.ConversationRemoteDataSource
import com.evterio.comm.domain.repository.CryptoManager
import com.evterio.comm.domain.repository.DeviceRemoteDataSource
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.ReceiptRemoteDataSource
import com.evterio.comm.domain.repository.RemoteDevice
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.storage.BucketApi
import io.github.jan.supabase.storage.storage
import java.io.File
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Supabase-backed [MessageRemoteDataSource]. Receives the client, auth, local storage,
 * remote sources and security collaborators through its constructor.
 */
@Singleton
class SupabaseMessageRemoteDataSource @Inject constructor(
    internal val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val identityManager: LocalIdentityManager,
    internal val messages: MessageDao,
    internal val outbox: OutboxMessageDao,
    private val channels: ChannelDao,
    private val channelMembers: ChannelMemberDao,
    private val contacts: ContactDao,
    private val deviceRemote: DeviceRemoteDataSource,
    private val conversationRemote: ConversationRemoteDataSource,
    private val crypto: CryptoManager,
    private val encryption: DeviceEncryptionManager,
    private val receipts: ReceiptRemoteDataSource,
    internal val attachments: MessageAttachmentDao,
    internal val disappearing: DisappearingMessageScheduler,
    private val chatPreferencesStore: ChatPreferencesStore,
    private val incomingReadCursors: IncomingReadCursorStore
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
                    originalSize = attachment.sizeBytes,
                    storagePath = objectPath,
                    ciphertextSha256 = ciphertextHash,
                    secret = secret,
                    caption = originalCaption,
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
            plainText = finalPlaintext,
            messageId = message.id,
            conversationId = conversationId,
            senderUserId = userId,
            senderDeviceId = identity.deviceId,
            recipientPublicKeys = destinationDeviceKeys,
        )
        // Encryption failures are final, with the error passed through safeCode.
        if (confidentialPackage !is CryptoResult.Success) {
            return RemoteResult.Failure(
                (confidentialPackage as CryptoResult.Failure).error.safeCode(),
                "Message encryption failed",
                retryable = false,
            )
        }
        val encryptedPackage = confidentialPackage.value
        // The file is uploaded first, then the message is sent with its per-device key envelopes,
        // then the attachment row is written. Upload path and row id are stable, so a retry after a
        // failed send targets the same object and row rather than duplicating them.
        val sendResult = safeRemote("MESSAGE_SEND_FAILED") {
            sendQueuedResult(
                localAttachment = attachment,
                storageBucket = attachmentBucket,
                encryptedAttachmentFile = encryptedFile,
                remoteAttachmentRow = uploadedAttachment,
                message = message,
                conversationId = conversationId,
                remoteUser = userId,
                identity = identity,
                payload = encryptedPackage,
                remoteReplyToMessageId = replyToRemoteMessageId,
            )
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

    // Checks authentication, loads the message, its conversation and recipients, collects the
    // trusted devices of each recipient and of the sender, and encrypts the edited text for delivery.
    override suspend fun edit(messageId: String, text: String): RemoteResult<Unit> {
        if (!auth.ensureAuthenticated()) return RemoteResult.Failure("AUTH_REQUIRED", "Edit is waiting for authentication", true)
        val userId = auth.remoteUserId() ?: return RemoteResult.Failure("AUTH_REQUIRED", "Edit is waiting for authentication", true)
        val identity = identityManager.getOrCreate()
        val local = messages.get(messageId) ?: return RemoteResult.Failure("MESSAGE_MISSING", "Message is unavailable", false)
        if (!local.outgoing) return RemoteResult.Failure("NOT_MESSAGE_SENDER", "Only your own messages can be edited", false)
        // Any attachment blocks the edit, whatever its state.
        if (attachments.getForMessage(local.id) != null) {
            return RemoteResult.Failure("MESSAGE_HAS_ATTACHMENT", "Messages with attachments cannot be edited", false)
        }
        // Encryption and the RPC both need the server id, so an unsent message cannot be edited
        // yet.
        val remoteMessageId = local.remoteMessageId ?: return RemoteResult.Failure("MESSAGE_PENDING_SYNC", "Wait for this message to finish sending", true)
        val channel = channels.get(local.channelId) ?: return RemoteResult.Failure("CONVERSATION_MISSING", "Conversation is unavailable", false)
        val conversationId = channel.remoteConversationId ?: return RemoteResult.Failure("CONVERSATION_MISSING", "Conversation is unavailable", true)
        val recipients = if (channel.type == "Direct") {
            val contact = channel.remoteContactId?.let { contacts.get(it) } ?: return RemoteResult.Failure("CONTACT_MISSING", "Contact is unavailable", false)
            listOf(contact.remoteUserId ?: return RemoteResult.Failure("CONTACT_NOT_REMOTE", "Contact is not synchronized", true))
        } else channelMembers.rows(channel.id).mapNotNull { it.remoteUserId ?: contacts.get(it.contactId)?.takeIf { contact -> contact.trustStatus == "Trusted" }?.remoteUserId }.distinct()
        if (recipients.isEmpty()) return RemoteResult.Failure("RECIPIENT_DEVICE_PENDING", "Recipients are not ready for encrypted delivery", true)
        val recipientDevices = recipients.flatMap {
            when (val devices = deviceRemote.trustedDevices(it)) {
                is RemoteResult.Success -> {
                    // One recipient with no devices stops the whole edit, so no recipient is left
                    // unable to decrypt the new text.
                    if (devices.value.isEmpty()) return RemoteResult.Failure("RECIPIENT_DEVICE_PENDING", "A recipient has no trusted device ready", true)
                    devices.value
                }
                is RemoteResult.Failure -> return devices
            }
        }
        // An empty sender list is accepted here, unlike recipients; this device is still added to
        // the keys below.
        val senderDevices = when (val devices = deviceRemote.trustedDevices(userId)) {
            is RemoteResult.Success -> devices.value
            is RemoteResult.Failure -> return devices
        }
        // If a fetched device has the same id as this device, the local identity key replaces it,
        // since it is put last. Any other duplicate id keeps its last entry, so each device gets
        // exactly one key.
        val keys = (recipientDevices + senderDevices).associate { it.id to it.publicKey }
            .toMutableMap()
            .apply { put(identity.deviceId, identity.publicIdentityKey) }
        // Every non-Success crypto result becomes the same non-retry failure.
        val encrypted = when (val result = encryption.encryptForDevices(text, remoteMessageId, conversationId, userId, identity.deviceId, keys)) {
            is CryptoResult.Success -> result.value
            else -> return RemoteResult.Failure("ENCRYPTION_FAILED", "Message edit encryption failed", false)
        }
        // The RPC replaces the ciphertext and every device envelope in one call, then the message
        // is synced back.
        return safeRemote("MESSAGE_EDIT_FAILED") {
            EditMessageRequest(encrypted, this, remoteMessageId, identity)()
        }
    }

    /*
     * Checks authentication, loads the message and its attachment, removes the stored
     * file, and then runs the remote deletion procedure.
     */
    override suspend fun deleteForEveryone(messageId: String): RemoteResult<Unit> {
        if (!auth.ensureAuthenticated()) {
            return RemoteResult.Failure("AUTH_REQUIRED", "Delete is waiting for authentication", true)
        }
        val message = messages.get(messageId) ?: return RemoteResult.Failure("MESSAGE_MISSING", "Message is unavailable", false)
        // Only outgoing messages qualify, so the caller must be the sender.
        if (!message.outgoing) return RemoteResult.Failure("NOT_MESSAGE_SENDER", "Only your own messages can be deleted for everyone", false)
        // A message without a remote id has nothing on the server to delete, so this reports
        // success and leaves any attachment file untouched.
        val remoteMessageId = message.remoteMessageId ?: return RemoteResult.Success(Unit)
        // A missing attachment or blank path skips storage removal. A storage failure returns
        // before the RPC, so the remote message is kept and the call can be repeated.
        attachments.getForMessage(message.id)?.storagePath?.takeIf { it.isNotBlank() }?.let { storagePath ->
            try {
                client.storage.from("message-attachments").delete(storagePath)
            } catch (e: Throwable) {
                return RemoteResult.Failure("ATTACHMENT_DELETE_FAILED", "Could not securely remove the attachment yet. Try again.", true)
            }
        }
        return safeRemote("MESSAGE_DELETE_FAILED") {
            when (val response = SupabaseResponseDecoder.rpcContract(client.rpcDataCompat("delete_message_for_everyone_v1", params = buildJsonObject { put("p_message_id", remoteMessageId) }), "rpc.delete_message_for_everyone_v1")) {
                is SupabaseDecoded.Value -> if (response.value.success) {
                    RemoteResult.Success(Unit)
                } else {
                    // Server-supplied code and message take precedence; the defaults apply only
                    // when they are null.
                    RemoteResult.Failure(response.value.code ?: "MESSAGE_DELETE_REJECTED", response.value.message ?: "Message could not be deleted for everyone", false, "MESSAGE_DELETE_RPC", "REMOTE_REJECTED")
                }
                is SupabaseDecoded.Failure -> response.toRemoteFailure("MESSAGE_DELETE_RPC")
            }
        }
    }

    override suspend fun syncDeletedMessages(): RemoteResult<Int> {
        if (!auth.ensureAuthenticated()) {
            return RemoteResult.Failure("AUTH_REQUIRED", "Deletion synchronization requires authentication", true)
        }
        return safeRemote("MESSAGE_DELETE_SYNC_FAILED") {
            // Every deletion row is fetched on each sync. Rows whose message is already gone
            // locally match nothing and are skipped, so running the sync again removes nothing
            // twice.
            val rows = client.from(DELETIONS_TABLE).select().decodeList<MessageDeletionRow>()
            var applied = 0
            rows.forEach { row ->
                val local = messages.getByRemoteId(row.messageId) ?: messages.get(row.messageId)
                if (local != null) {
                    // Zwischengespeicherte verschlüsselte Anhangsdatei vor dem Löschen der lokalen Zeilen entfernen.
                    attachments.getForMessage(local.id)?.encryptedCachePath?.let { path ->
                        runCatching { File(path).takeIf { it.exists() }?.delete() }
                    }
                    // Attachment and outbox rows are removed before the message row they refer to.
                    attachments.deleteForMessage(local.id)
                    outbox.deleteForMessage(local.id)
                    messages.deleteById(local.id)
                    applied++
                }
            }
            // Only messages found and removed locally are counted, so zero just means nothing
            // matched.
            RemoteResult.Success(applied)
        }
    }

    // Syncs a single remote message (plus its reply parent when it is not stored locally),
    // then reconciles its receipts and reschedules disappearing messages.
    override suspend fun syncMessage(remoteMessageId: String): RemoteResult<Int> {
        // A blank id is rejected before any auth or network work, and it is marked non-retryable
        // because the same input would fail again.
        if (remoteMessageId.isBlank()) {
            return RemoteResult.Failure("MESSAGE_ID_REQUIRED", "Message reference is unavailable", retryable = false)
        }
        // Auth failures are retryable, unlike a bad id, since a later attempt may succeed once a
        // session exists.
        if (!auth.ensureAuthenticated()) {
            return RemoteResult.Failure("AUTH_REQUIRED", "Message synchronization requires authentication", retryable = true)
        }
        val identity = identityManager.getOrCreate()
        val currentUser = auth.remoteUserId() ?: return RemoteResult.Failure(
            code = "AUTH_REQUIRED",
            message = "Message synchronization requires authentication",
            retryable = true,
        )
        return safeRemote("MESSAGE_SYNC_FAILED") {
            val targetedData = client.from("messages").select(Columns.ALL) {
                filter { eq("id", remoteMessageId) }
            }.data
            val targetedType = "List<${MessageRow::class.simpleName}>"
            // A single object is wrapped as a one-row list and null counts as no rows, so only
            // other shapes are treated as undecodable.
            val targetedArray = when (val element = SupabaseResponseDecoder.normalized(targetedData, "messages.sync.targeted")) {
                is JsonArray -> element
                is JsonObject -> JsonArray(listOf(element))
                JsonNull, null -> JsonArray(emptyList())
                else -> null
            }
            // Metadata is logged on both paths, so a decode that yields rows still leaves a trace.
            val targetedDecoded: SupabaseDecoded<List<MessageRow>> = if (targetedArray == null) {
                val meta = SupabaseResponseDecoder.inspect(targetedData, "messages.sync.targeted", targetedType)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, false)
            } else {
                try {
                    val rows = targetedArray.map {
                        SupabaseResponseDecoder.json.decodeFromJsonElement(MessageRow.serializer(), it)
                    }
                    val meta = SupabaseResponseDecoder.inspect(targetedData, "messages.sync.targeted", targetedType)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Value(rows, meta)
                } catch (e: Throwable) {
                    val meta = SupabaseResponseDecoder.inspect(targetedData, "messages.sync.targeted", targetedType, e)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Failure(meta, false)
                }
            }
            // A failed decode of the targeted message ends the sync; only the reply parent is
            // allowed to fail quietly.
            val targeted = when (targetedDecoded) {
                is SupabaseDecoded.Value -> targetedDecoded.value
                is SupabaseDecoded.Failure -> return@safeRemote targetedDecoded.toRemoteFailure("MESSAGE_SYNC")
            }
            // An empty result lands here rather than failing decode, so a deleted message reports
            // MESSAGE_NOT_FOUND and is not retried.
            if (targeted.none { it.id == remoteMessageId }) {
                return@safeRemote RemoteResult.Failure(
                    code = "MESSAGE_NOT_FOUND",
                    message = "Message is no longer available",
                    retryable = false,
                )
            }
            // Only the first row's reply parent is checked, and it is fetched only when no local
            // row has that remote id.
            val missingParentId = targeted.firstOrNull()?.replyToMessageId
                ?.takeIf { messages.getByRemoteId(it) == null }
            // The parent goes first and distinctBy keeps the first copy of each id, so the parent
            // is inserted before its reply.
            val rowsToSync = if (missingParentId == null) targeted else {
                val parentData = client.from("messages").select(Columns.ALL) {
                    filter { eq("id", missingParentId) }
                }.data
                val parentType = "List<${MessageRow::class.simpleName}>"
                val parentArray = when (val element = SupabaseResponseDecoder.normalized(parentData, "messages.sync.reply_parent")) {
                    is JsonArray -> element
                    is JsonObject -> JsonArray(listOf(element))
                    JsonNull, null -> JsonArray(emptyList())
                    else -> null
                }
                val parentDecoded: SupabaseDecoded<List<MessageRow>> = if (parentArray == null) {
                    val meta = SupabaseResponseDecoder.inspect(parentData, "messages.sync.reply_parent", parentType)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Failure(meta, false)
                } else {
                    try {
                        val rows = parentArray.map {
                            SupabaseResponseDecoder.json.decodeFromJsonElement(MessageRow.serializer(), it)
                        }
                        val meta = SupabaseResponseDecoder.inspect(parentData, "messages.sync.reply_parent", parentType)
                        SupabaseResponseLogger.log(meta)
                        SupabaseDecoded.Value(rows, meta)
                    } catch (e: Throwable) {
                        val meta = SupabaseResponseDecoder.inspect(parentData, "messages.sync.reply_parent", parentType, e)
                        SupabaseResponseLogger.log(meta)
                        SupabaseDecoded.Failure(meta, false)
                    }
                }
                // If the parent cannot be decoded, the targeted message is still synced on its
                // own.
                val parent = when (parentDecoded) {
                    is SupabaseDecoded.Value -> parentDecoded.value
                    is SupabaseDecoded.Failure -> emptyList()
                }
                (parent + targeted).distinctBy { it.id }
            }
            // Conversations are synced before inserting whenever any row's channel is not stored
            // locally; a failure there aborts before anything is inserted.
            if (rowsToSync.any { channels.getByRemoteId(it.conversationId) == null }) {
                conversationRemote.syncConversations(currentUser)
                    .let { if (it is RemoteResult.Failure) return@safeRemote it }
            }
            val inserted = syncRows(rowsToSync, identity, currentUser)
            // Only receipts for the targeted message are fetched, not those of the reply parent.
            val receiptRows = client.from("message_receipts").select(Columns.ALL) {
                filter { eq("message_id", remoteMessageId) }
            }.decodeList<MessageReceiptRow>()
            reconcileReceipts(receiptRows, currentUser)
            // This runs after the inserts, so newly stored messages are already present when the
            // next disappearance is scheduled.
            disappearing.scheduleNext()
            RemoteResult.Success(inserted)
        }
    }

    override suspend fun syncMissingMessages(): RemoteResult<Int> {
        if (!auth.ensureAuthenticated()) return RemoteResult.Failure("AUTH_REQUIRED", "Message synchronization requires authentication", true)
        // Deletions are synced before messages are fetched, and a deletion failure stops the whole
        // run before any message is read.
        when (val deletedSync = syncDeletedMessages()) {
            is RemoteResult.Success -> Unit
            is RemoteResult.Failure -> return deletedSync
        }
        // A missing remote user id is reported as the same auth failure, even after
        // ensureAuthenticated succeeded.
        val me = identityManager.getOrCreate(); val user = auth.remoteUserId() ?: return RemoteResult.Failure("AUTH_REQUIRED", "Message synchronization requires authentication", true)
        return safeRemote("MESSAGE_SYNC_FAILED") {
            val data = client.from("messages").select().data
            // Gives "List<MessageRow>", which is recorded in the decode metadata that gets logged.
            val expected = "List<${MessageRow::class.simpleName}>"
            // A single object is wrapped into a list, null becomes an empty list, any other primitive is rejected
            val array = when (val element = SupabaseResponseDecoder.normalized(data, "messages.sync")) {
                is JsonArray -> element
                is JsonObject -> JsonArray(listOf(element))
                JsonNull, null -> JsonArray(emptyList())
                else -> null
            }
            // A null array means the response was a primitive, so decoding is not attempted.
            val decoded: SupabaseDecoded<List<MessageRow>> = if (array == null) {
                val meta = SupabaseResponseDecoder.inspect(data, "messages.sync", expected)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, false)
            } else {
                try {
                    // If any single row fails to decode, the whole batch fails; no partial list is
                    // kept.
                    val list = array.map { SupabaseResponseDecoder.json.decodeFromJsonElement(MessageRow.serializer(), it) }
                    val meta = SupabaseResponseDecoder.inspect(data, "messages.sync", expected)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Value(list, meta)
                } catch (e: Throwable) {
                    val meta = SupabaseResponseDecoder.inspect(data, "messages.sync", expected, e)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Failure(meta, false)
                }
            }
            // Returning from safeRemote here skips row sync, receipts and scheduling.
            val rows = when (decoded) {
                is SupabaseDecoded.Value -> decoded.value
                is SupabaseDecoded.Failure -> return@safeRemote decoded.toRemoteFailure("MESSAGE_SYNC")
            }
            val count = syncRows(rows, me, user)
            val receipts = client.from("message_receipts").select().decodeList<MessageReceiptRow>(); reconcileReceipts(receipts, user)
            // The count returned covers message rows only, not receipts.
            disappearing.scheduleNext(); RemoteResult.Success(count)
        }
    }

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
                        }.onSuccess {
                            attachments.markUploaded(attachment.id, storagePath, attachment.ciphertextSha256 ?: "")
                        }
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
                val decodedText: String
                val decryptError: String?
                if (decrypted is CryptoResult.Success) {
                    decodedText = decrypted.value
                    decryptError = null
                } else {
                    decryptError = (decrypted as CryptoResult.Failure).error.safeCode()
                    decodedText = "Unable to decrypt message"
                }
                // Attachment metadata is parsed only from successfully decrypted text, never from
                // the placeholder.
                val metadata = if (decryptError == null) AttachmentCodec.decode(decodedText) else null
                val visibleText = metadata?.let(AttachmentCodec::displayBody) ?: decodedText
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

    private suspend fun reconcileReceipts(receiptRows: List<MessageReceiptRow>, userId: String) {
        receiptRows.groupBy { it.messageId }.forEach { (remoteMessageId, messageReceipts) ->
            val local = messages.getByRemoteId(remoteMessageId) ?: messages.get(remoteMessageId)
            if (local == null || local.status == "Burned") return@forEach
            if (local.outgoing) {
                val expectedUsers = expectedReceiptUsers(local, userId, messageReceipts)
                val recipientReceipts = messageReceipts.filterNot { it.userId == userId }
                val states = ReceiptStateResolver.resolve(
                    expectedUserIds = expectedUsers,
                    receipts = recipientReceipts.map { receipt ->
                        ReceiptEvidence(
                            userId = receipt.userId,
                            type = receipt.type,
                            createdAt = parseTime(receipt.createdAt),
                        )
                    },
                )
                states.deliveredAt?.let { deliveredAt ->
                    messages.markDelivered(remoteMessageId, "Delivered", deliveredAt)
                }
                states.readAt?.let { readAt ->
                    messages.markRead(remoteMessageId, "Read", readAt)
                }
                return@forEach
            }

            val readAt = IncomingMessageReadPolicy.ownReadAt(userId, messageReceipts)
            if (readAt != null) {
                incomingReadCursors.advance(userId, local.channelId, local.timestamp)
                messages.markIncomingReadThrough(
                    channelId = local.channelId,
                    through = local.timestamp,
                    readAt = readAt,
                )
                channels.setUnread(local.channelId, messages.unreadIncomingCountForChannel(local.channelId))
            }
        }
    }

    private suspend fun expectedReceiptUsers(
        local: MessageEntity,
        userId: String,
        receipts: List<MessageReceiptRow>,
    ): Set<String> {
        val channel = channels.get(local.channelId) ?: return emptySet()
        val roster = if (channel.type != "Direct") {
            channelMembers.rows(local.channelId)
                .mapNotNull { member -> member.remoteUserId ?: contacts.get(member.contactId)?.remoteUserId }
                .toSet()
        } else {
            channel.remoteContactId?.let { contacts.get(it)?.remoteUserId }?.let { setOf(it) } ?: emptySet()
        }.filterNot { it == userId }.toSet()
        if (roster.isNotEmpty()) return roster
        if (channel.type != "Direct") return emptySet()
        // A direct channel without a known peer falls back to the single other user seen in the receipts.
        return receipts.map { it.userId }.filterNot { it == userId }.toSet().takeIf { it.size == 1 } ?: emptySet()
    }

    private fun unavailableReplyLocalId(remoteMessageId: String): String = "$UNAVAILABLE_REPLY_PARENT_PREFIX$remoteMessageId"

    private fun parseTime(value: String): Long = try {
        Instant.parse(value).toEpochMilli()
    } catch (_: Throwable) {
        System.currentTimeMillis()
    }

    internal fun parseOptionalTime(value: String): Long? = try {
        Instant.parse(value).toEpochMilli()
    } catch (_: Throwable) {
        null
    }
}

@Serializable private data class MessageDeletionRow(@SerialName("message_id") val messageId: String)

private const val DELETIONS_TABLE = "message_deletions"

internal const val UNAVAILABLE_REPLY_PARENT_PREFIX = "__reply_unavailable__:"
