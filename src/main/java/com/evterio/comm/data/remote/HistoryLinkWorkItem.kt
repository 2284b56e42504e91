package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payloads without key_version decode with keyVersion 1. The other fields are required, so
 * decoding fails when any of them is missing.
 */
@Serializable
internal data class HistoryLinkWorkItem(
    @SerialName("message_id") val messageId: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("sender_user_id") val senderUserId: String,
    @SerialName("sender_device_id") val senderDeviceId: String,
    @SerialName("encryption_version") val encryptionVersion: Int,
    @SerialName("source_encrypted_key") val sourceEncryptedKey: String,
    @SerialName("key_version") val keyVersion: Int = 1,
)
