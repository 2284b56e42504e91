/*
 * AI chat message with a numeric local id; serverId defaults to null.
 */
package com.evterio.comm.feature.chat

data class ChatAiMessage(
    val id: Long,
    val role: ChatAiRole,
    val text: String,
    val serverId: String? = null
)
