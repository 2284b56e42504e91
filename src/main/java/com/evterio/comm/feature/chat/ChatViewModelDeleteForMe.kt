/*
 * Deletes messages from the local store only and posts a non-error notice with the requested
 * count.
 */
package com.evterio.comm.feature.chat

internal suspend fun ChatViewModel.deleteForMe(messageIds: Set<String>) {
    messageIds.forEach { messageId -> messagesRepo.deleteLocal(messageId) }
    _messageActionNotice.value =
        (if (messageIds.size == 1) "Message deleted for you" else "${messageIds.size} messages deleted for you") to
            false
}
