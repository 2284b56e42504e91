/*
 * Describes one group-invite response decoded with kotlinx.serialization, where @SerialName maps
 * the snake_case JSON keys to properties. Every property has a default, so absent keys decode to
 * false, empty, zero or null instead of failing.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because maxUses is nullable, a missing limit stays distinct from a limit of zero, while uses
 * falls back to 0.
 */
@Serializable
data class GroupInviteSnapshot(
    val success: Boolean = false,
    val status: String = "",
    @SerialName("invite_id") val inviteId: String? = null,
    @SerialName("conversation_id") val conversationId: String? = null,
    val token: String? = null,
    @SerialName("invite_link") val inviteLink: String? = null,
    val name: String? = null,
    @SerialName("member_count") val memberCount: Int? = null,
    @SerialName("requires_approval") val requiresApproval: Boolean = false,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("max_uses") val maxUses: Int? = null,
    val uses: Int = 0,
    @SerialName("request_id") val requestId: String? = null,
    val message: String? = null,
)
