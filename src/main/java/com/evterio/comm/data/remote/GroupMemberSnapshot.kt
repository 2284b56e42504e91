package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One member of a group or community as the info RPCs return it. Only user_id is required; the
 * role falls back to "member".
 */
@Serializable
data class GroupMemberSnapshot(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String = "Unnamed contact",
    val callsign: String? = null,
    @SerialName("anon_id") val anonId: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val role: String = "member",
    @SerialName("is_you") val isYou: Boolean = false,
)
