/*
 * Sends one queued outgoing message, first uploading its encrypted attachment to storage when all
 * attachment inputs are present. After any upload it builds the message row and per-device key
 * envelopes, submits them as JSON parameters to a remote procedure, and decodes the reply. On
 * acceptance it upserts the attachment row and then updates local attachment, message, outbox and
 * disappearing-message state, in that order. An upload error that is not cancellation, MIME
 * rejection or an existing object is rethrown, and a failed or rejected send returns a Failure
 * before any local state changes.
 */
package com.evterio.comm.data.remote

import android.util.Base64
import android.util.Log
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.data.local.entity.MessageEntity
import com.evterio.comm.data.sync.DisappearingMessagePolicy
import com.evterio.comm.domain.model.EncryptedMessagePackage
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.model.destructTimerOf
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.BucketApi
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.time.Instant

/**
 * Returns Success carrying message.id, which also serves as the remote message id. An attachment
 * is uploaded only when all four attachment-related arguments are non-null.
 */
internal suspend fun SupabaseMessageRemoteDataSource.sendQueuedResult(
    localAttachment: MessageAttachmentEntity?,
    storageBucket: BucketApi?,
    encryptedAttachmentFile: File?,
    remoteAttachmentRow: MessageAttachmentWriteRow?,
    message: MessageEntity,
    conversationId: String,
    remoteUser: String,
    identity: LocalIdentity,
    payload: EncryptedMessagePackage,
    remoteReplyToMessageId: String?,
): RemoteResult<String> {
    // If any of the four is null the upload is skipped. A non-null remoteAttachmentRow is still
    // upserted after a successful send.
    if (localAttachment != null && storageBucket != null && encryptedAttachmentFile != null && remoteAttachmentRow != null) {
        attachments.updateProgress(localAttachment.id, "Uploading", 10)
        try {
            // Files above 6 MiB go through the resumable upload path.
            if (encryptedAttachmentFile.length() > 6L * 1024L * 1024L) {
                Log.i("AnonIncogAttachment", "id=${message.id.take(8)} stage=resumable_upload bytes=${encryptedAttachmentFile.length()}")
                // Resumable uploads get a six-hour limit (21,600,000 ms), against two minutes for
                // the standard path. A 6,291,457-byte file crosses the 6 MiB line and takes this
                // branch.
                withTimeout(6L * 60L * 60L * 1_000L) {
                    uploadResumable(storageBucket, remoteAttachmentRow, encryptedAttachmentFile, localAttachment)
                }
            } else {
                Log.i("AnonIncogAttachment", "id=${message.id.take(8)} stage=standard_upload bytes=${encryptedAttachmentFile.length()}")
                withTimeout(120_000L) {
                    uploadStandard(storageBucket, remoteAttachmentRow, encryptedAttachmentFile)
                }
                // The standard path reports 90% itself; the resumable helper gets the local
                // attachment and reports its own progress.
                attachments.updateProgress(localAttachment.id, "Uploading", 90)
            }
            // The status is re-read after the upload because a cancel can be recorded while the
            // transfer runs. Cancellation is returned as non-retryable so it is not re-queued.
            val cancelled = attachments.get(localAttachment.id)?.status == "Cancelled"
            if (cancelled) {
                return RemoteResult.Failure("ATTACHMENT_CANCELLED", "Attachment transfer cancelled", retryable = false)
            }
        } catch (error: Throwable) {
            // Cancellation is checked first, so a failure caused by cancelling is not classified
            // as a storage error.
            val cancelled = attachments.get(localAttachment.id)?.status == "Cancelled"
            if (cancelled) {
                return RemoteResult.Failure("ATTACHMENT_CANCELLED", "Attachment transfer cancelled", retryable = false)
            }
            // The error and its cause are joined and lowercased for substring checks. For example,
            // "MIME type image/x is not supported" matches both "mime type" and "not supported".
            val storageErrorText = "${error} ${error.cause?.toString().orEmpty()}".lowercase()
            val mimeRejected = "mime type" in storageErrorText &&
                listOf("not supported", "unsupported", "invalid", "rejected").any { it in storageErrorText }
            if (mimeRejected) {
                return RemoteResult.Failure("ATTACHMENT_STORAGE_MIME_REJECTED", "Attachment storage MIME type is rejected by the backend", retryable = false)
            }
            // An object that already exists in storage counts as uploaded.
            val restStatus = (error as? RestException ?: error.cause as? RestException)?.statusCode
            // A 409 status from a RestException, whether thrown directly or as the cause, counts
            // as already present. So does any listed phrase in the error text.
            val alreadyExists = restStatus == 409 || listOf("already exists", "asset exists", "asset already exists", "resource exists")
                .any { it in storageErrorText }
            // Every other error propagates, including the timeout cancellation from withTimeout.
            if (!alreadyExists) throw error
            attachments.updateProgress(localAttachment.id, "Uploading", 90)
        }
    }
    // The local destruct timer is mapped to the burn mode and optional burn seconds sent with the
    // message.
    val timer = destructTimerOf(message.destructTimer)
    // createdAt comes from the local timestamp as an ISO-8601 instant; a timestamp of 0 becomes
    // "1970-01-01T00:00:00Z".
    val messageRow = MessageWriteRow(
        id = message.id,
        conversationId = conversationId,
        senderUserId = remoteUser,
        senderDeviceId = identity.deviceId,
        clientMessageId = message.id,
        ciphertext = Base64.encodeToString(payload.ciphertext, Base64.NO_WRAP),
        ciphertextNonce = Base64.encodeToString(payload.nonce, Base64.NO_WRAP),
        encryptionVersion = payload.encryptionVersion,
        replyToMessageId = remoteReplyToMessageId,
        burnMode = DisappearingMessagePolicy.burnMode(timer),
        burnSeconds = DisappearingMessagePolicy.burnSeconds(timer),
        createdAt = Instant.ofEpochMilli(message.timestamp).toString(),
    )
    // Each entry of payload.envelopes yields one row holding that device's wrapped key,
    // Base64-encoded without line breaks.
    val envelopeRows = payload.envelopes.map { (deviceId, encrypted) ->
        MessageEnvelopeRow(
            messageId = message.id,
            deviceId = deviceId,
            encryptedKey = Base64.encodeToString(encrypted, Base64.NO_WRAP),
        )
    }
    // Optional fields are left out of p_message when null, rather than being sent as JSON null.
    val params = buildJsonObject {
        put("p_message", buildJsonObject {
            put("id", messageRow.id)
            put("conversation_id", messageRow.conversationId)
            put("sender_device_id", messageRow.senderDeviceId)
            put("client_message_id", messageRow.clientMessageId)
            put("ciphertext", messageRow.ciphertext)
            put("ciphertext_nonce", messageRow.ciphertextNonce)
            put("encryption_version", messageRow.encryptionVersion)
            messageRow.replyToMessageId?.let { put("reply_to_message_id", it) }
            put("burn_mode", messageRow.burnMode)
            messageRow.burnSeconds?.let { put("burn_seconds", it) }
            put("created_at", messageRow.createdAt)
        })
        put("p_envelopes", buildJsonArray {
            envelopeRows.forEach { row ->
                add(buildJsonObject {
                    put("device_id", row.deviceId)
                    put("encrypted_key", row.encryptedKey)
                    put("key_version", row.keyVersion)
                })
            }
        })
    }
    val responseBody = client.rpcDataCompat("send_encrypted_message_v4", "send_encrypted_message_v3", params)
    // A response that cannot be decoded under the expected contract returns a Failure tagged with
    // the MESSAGE_SEND_RPC stage.
    val response = when (val decoded = SupabaseResponseDecoder.rpcContract(responseBody, "rpc.send_encrypted_message_v4")) {
        is SupabaseDecoded.Value -> decoded.value
        is SupabaseDecoded.Failure -> return decoded.toRemoteFailure("MESSAGE_SEND_RPC")
    }
    // A decoded but unsuccessful reply is a non-retryable rejection that uses the server's message
    // when one is given.
    if (!response.success) {
        return RemoteResult.Failure(
            code = "MESSAGE_SEND_REJECTED",
            message = response.message ?: "The message could not be sent",
            retryable = false,
            stage = "MESSAGE_SEND_RPC",
            category = "REMOTE_REJECTED",
        )
    }
    if (remoteAttachmentRow != null) {
        // The attachment row is written only after the message is accepted. Conflicting on id lets
        // a repeated send update the existing row instead of adding a duplicate.
        client.from("message_attachments").upsert(listOf(remoteAttachmentRow)) {
            onConflict = "id"
        }
    }
    if (localAttachment != null && remoteAttachmentRow != null) {
        // A missing ciphertext hash is stored locally as an empty string.
        attachments.markUploaded(
            id = localAttachment.id,
            storagePath = remoteAttachmentRow.storagePath,
            ciphertextSha256 = remoteAttachmentRow.ciphertextSha256.orEmpty(),
        )
    }
    val remoteBurnAt = response.burnAt?.let(::parseOptionalTime)
    // The message is marked Sent before its outbox entry is removed. Disappearing-message
    // scheduling runs last, so it can take the server-provided burn time into account.
    messages.markRemote(message.id, "Sent", message.id, remoteBurnAt)
    outbox.deleteForMessage(message.id)
    disappearing.scheduleNext()
    return RemoteResult.Success(message.id)
}

/**
 * Uploads the encrypted file in one request to its fixed storage path; an object already there is
 * not overwritten, so the caller sees that as an error it can classify.
 */
private suspend fun uploadStandard(
    storageBucket: BucketApi,
    remoteAttachmentRow: MessageAttachmentWriteRow,
    encryptedAttachmentFile: File,
) {
    // Builds the upload request and invokes it directly.
    UploadAttachmentRequest(storageBucket, remoteAttachmentRow, encryptedAttachmentFile)()
}

/**
 * Uploads a large encrypted file in resumable chunks, reporting progress on the local attachment
 * and letting a cancel request stop the transfer.
 */
private suspend fun SupabaseMessageRemoteDataSource.uploadResumable(
    storageBucket: BucketApi,
    remoteAttachmentRow: MessageAttachmentWriteRow,
    encryptedAttachmentFile: File,
    localAttachment: MessageAttachmentEntity,
) {
    // Passes this data source as the final argument.
    sendQueuedAttachmentUpload(storageBucket, remoteAttachmentRow, encryptedAttachmentFile, localAttachment, this)
}
