package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A `messages` row as read back from the server. Unlike [MessageWriteRow] it carries the edit
 * state; an unedited row has no edited_at and revision 0.
 */
@Serializable
data class MessageRow(
    val id: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("sender_user_id") val senderUserId: String,
    @SerialName("sender_device_id") val senderDeviceId: String,
    @SerialName("client_message_id") val clientMessageId: String,
    val ciphertext: String,
    @SerialName("ciphertext_nonce") val ciphertextNonce: String,
    @SerialName("encryption_version") val encryptionVersion: Int,
    @SerialName("reply_to_message_id") val replyToMessageId: String? = null,
    @SerialName("burn_mode") val burnMode: String = "off",
    @SerialName("burn_seconds") val burnSeconds: Int? = null,
    @SerialName("burn_at") val burnAt: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("edited_at") val editedAt: String? = null,
    @SerialName("edit_revision") val editRevision: Int = 0,
)
