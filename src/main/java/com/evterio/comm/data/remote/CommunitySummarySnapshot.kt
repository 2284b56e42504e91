/*
 * Holds a community summary decoded with kotlinx.serialization, where @SerialName maps snake_case
 * JSON keys onto these properties.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only communityId and name must be present when decoding; any other missing key takes its
 * default, so an absent current_user_role becomes "member" and an absent member_count becomes 0.
 */
@Serializable
data class CommunitySummarySnapshot(
    @SerialName("community_id") val communityId: String,
    val name: String,
    val description: String = "",
    @SerialName("avatar_path") val avatarPath: String? = null,
    @SerialName("current_user_role") val currentUserRole: String = "member",
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("group_count") val groupCount: Int = 0,
    @SerialName("announcements_conversation_id") val announcementsConversationId: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
