package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A group's settings, members and pending join requests as received from the remote API.
 */
@Serializable
data class GroupInfoSnapshot(
    val success: Boolean = false,
    @SerialName("conversation_id") val conversationId: String = "",
    val name: String = "Unnamed group",
    val description: String = "",
    @SerialName("avatar_path") val avatarPath: String? = null,
    @SerialName("who_can_add_members") val whoCanAddMembers: String = "admins",
    @SerialName("membership_epoch") val membershipEpoch: Long = 1,
    @SerialName("current_user_role") val currentUserRole: String = "member",
    @SerialName("member_count") val memberCount: Int = 0,
    val members: List<GroupMemberSnapshot> = emptyList(),
    @SerialName("pending_requests") val pendingRequests: List<GroupJoinRequestSnapshot> = emptyList(),
    val message: String? = null,
)
