package com.evterio.comm.core.crossapp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire projection of a pending row. Carries no snapshot, no payload JSON, no message ids,
 * no attempt keys and no decrypted plaintext.
 */
@Serializable
internal data class PendingCommsSourceRow(
    @SerialName("request_key") val requestKey: String,
    @SerialName("event_id") val eventId: String,
    val transition: String,
    @SerialName("source_message_id") val sourceMessageId: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("requested_canonical_revision") val requestedCanonicalRevision: Long,
    val status: String,
    @SerialName("attempt_count") val attemptCount: Int = 0
)
