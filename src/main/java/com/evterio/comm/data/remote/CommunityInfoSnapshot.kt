/*
 * Holds a community's details and its member and group lists, decoded from JSON with
 * kotlinx.serialization, where snake_case keys map to Kotlin properties.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as success false, role "member", zero counts
 * and empty lists.
 */
@Serializable
data class CommunityInfoSnapshot(
    val success: Boolean = false,
    @SerialName("community_id") val communityId: String = "",
    val name: String = "Unnamed community",
    val description: String = "",
    @SerialName("avatar_path") val avatarPath: String? = null,
    @SerialName("announcements_conversation_id") val announcementsConversationId: String? = null,
    @SerialName("current_user_role") val currentUserRole: String = "member",
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("group_count") val groupCount: Int = 0,
    val members: List<GroupMemberSnapshot> = emptyList(),
    val groups: List<CommunityGroupSnapshot> = emptyList(),
    val message: String? = null,
)
