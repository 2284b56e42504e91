package com.evterio.comm.feature.chat

/**
 * Outcome of the last text send. Queued means the message waits in the outbox and will go out on
 * its own; Error means it was not queued and the composer gets the text back.
 */
sealed interface ChatSendState {
    data object Idle : ChatSendState
    data object Sending : ChatSendState
    data class Sent(val messageId: String) : ChatSendState
    data class Queued(val message: String) : ChatSendState
    data class Error(val message: String) : ChatSendState
}
