package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tombstone row for a viewer and a conversation.
 *
 * Records the instant through which the conversation's history is hidden
 * from the viewer. Serialized with `snake_case` keys.
 */
@Serializable
data class ConversationTombstoneRow(
    @SerialName("viewer_user_id") val viewerUserId: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("hidden_through_at") val hiddenThroughAt: String,
)
