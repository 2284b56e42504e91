/*
 * Holds one serializable video-call signaling message: sender and recipient IDs, a sequence
 * number, creation and expiry times in epoch milliseconds, a type tag and a JSON payload.
 */
package com.evterio.comm.video

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When decoding, protocolVersion, recipientDeviceId and payload may be absent from the input and
 * fall back to 1, null and an empty object.
 */
@Serializable
data class VideoSignalEnvelope(
    val protocolVersion: Int = 1,
    val messageId: String,
    val callId: String,
    val sessionId: String,
    val senderUserId: String,
    val senderDeviceId: String,
    val recipientUserId: String,
    val recipientDeviceId: String? = null,
    val sequenceNumber: Long,
    val createdAtEpochMs: Long,
    val expiresAtEpochMs: Long,
    val messageType: VideoSignalType,
    val payload: JsonObject = JsonObject(emptyMap()),
)
