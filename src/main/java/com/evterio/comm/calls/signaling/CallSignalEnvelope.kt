/*
 * Models one call-signaling message between user devices, with call and session identifiers,
 * sender and recipient addresses, a sequence number, a creation-to-expiry time window, a typed
 * JSON payload and an optional authentication tag.
 */
package com.evterio.comm.calls.signaling

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CallSignalEnvelope(
    val protocolVersion: Int = CURRENT_PROTOCOL_VERSION,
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
    val messageType: CallSignalType,
    val payload: JsonObject = JsonObject(emptyMap()),
    val authenticationTag: String? = null,
) {
    companion object {
        /**
         * Default for protocolVersion, so envelopes built or decoded without that field carry
         * version 2.
         */
        const val CURRENT_PROTOCOL_VERSION = 2
    }
}
