package com.evterio.comm.feature.chat

/**
 * UI state for the chat AI panel.
 */
data class ChatAiState(
    val checked: Boolean = false,
    val entitled: Boolean = false,
    val unlimited: Boolean = false,
    val ownerAgent: Boolean = false,
    val remaining: Int = 0,
    val open: Boolean = false,
    val busy: Boolean = false,
    val messages: List<ChatAiMessage> = emptyList(),
    val error: String? = null,
    val lastActivityAt: Long = 0L,
    val keepHistory: Boolean = true,
)
