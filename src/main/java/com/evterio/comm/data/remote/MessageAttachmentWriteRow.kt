package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The `message_attachments` row written for an uploaded encrypted file. The hash may be unknown
 * when the row is rebuilt from a synced echo.
 */
@Serializable
data class MessageAttachmentWriteRow(
    val id: String,
    @SerialName("message_id") val messageId: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("sender_user_id") val senderUserId: String,
    @SerialName("storage_path") val storagePath: String,
    @SerialName("ciphertext_size_bytes") val ciphertextSizeBytes: Long,
    @SerialName("ciphertext_sha256") val ciphertextSha256: String?,
    @SerialName("mime_type") val mimeType: String,
)
