package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A `conversations` row; type "group" is a private group, anything else a direct chat.
 */
@Serializable
data class ConversationRow(
    val id: String,
    val type: String = "direct",
    val title: String? = null,
    @SerialName("last_message_at") val lastMessageAt: String? = null,
)
