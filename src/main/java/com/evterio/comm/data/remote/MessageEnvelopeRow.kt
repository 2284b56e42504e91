/*
 * Holds one serialized row that links a message ID and a device ID to an encrypted key string and
 * its key version.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fills keyVersion with 1 when key_version is absent, and the other three fields are
 * required.
 */
@Serializable
data class MessageEnvelopeRow(
    @SerialName("message_id") val messageId: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("encrypted_key") val encryptedKey: String,
    @SerialName("key_version") val keyVersion: Int = 1
)
