package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One group row of a community.
 *
 * `conversation_id` is required; every other field has a default, so `name`
 * falls back to "Unnamed group" when it is missing.
 */
@Serializable
data class CommunityGroupSnapshot(
    @SerialName("conversation_id") val conversationId: String,
    val name: String = "Unnamed group",
    @SerialName("group_kind") val groupKind: String = "group",
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("avatar_path") val avatarPath: String? = null,
)
