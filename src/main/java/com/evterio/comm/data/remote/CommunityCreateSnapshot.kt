package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result of creating a community: whether it succeeded, the new community's id,
 * the id of its announcements conversation, and an optional message.
 */
@Serializable
internal data class CommunityCreateSnapshot(
    val success: Boolean = false,
    @SerialName("community_id") val communityId: String? = null,
    @SerialName("announcements_conversation_id") val announcementsConversationId: String? = null,
    val message: String? = null,
)
