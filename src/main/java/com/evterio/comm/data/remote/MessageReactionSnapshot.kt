/*
 * Serializable record of one user's emoji reaction to a message, mapping snake_case keys to
 * properties.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only message, reactor and emoji are required when decoding; missing optional keys take the
 * defaults below.
 */
@Serializable
data class MessageReactionSnapshot(
    @SerialName("message_id") val messageId: String,
    @SerialName("reactor_user_id") val reactorUserId: String,
    val emoji: String,
    @SerialName("display_name") val displayName: String = "Unnamed contact",
    val callsign: String? = null,
    @SerialName("is_you") val isYou: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
