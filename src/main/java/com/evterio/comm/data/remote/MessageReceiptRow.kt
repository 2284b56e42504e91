package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One delivered or read receipt in `message_receipts`; a device writes at most one row per message
 * and type.
 */
@Serializable
data class MessageReceiptRow(
    @SerialName("message_id") val messageId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("device_id") val deviceId: String,
    val type: String,
    @SerialName("created_at") val createdAt: String,
)
