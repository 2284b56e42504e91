/*
 * Helpers behind the queue screen: a retry sends each pending outbox item through the message
 * repository and deletes its outbox row only when the result is Success, while removal and
 * clearing delete messages locally by id.
 */
package com.evterio.comm.feature.home

import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.domain.repository.MessageRepository
import com.evterio.comm.domain.repository.RemoteResult
import kotlinx.coroutines.flow.first

suspend fun retryPendingMessages(outbox: OutboxMessageDao, messages: MessageRepository): Int {
    val pending = outbox.pending()
    if (pending.isEmpty()) return 0
    pending.forEach { item ->
        val result = messages.retry(item.messageId)
        if (result is RemoteResult.Success) outbox.delete(item)
    }
    // Counts every item attempted, including ones whose retry failed.
    return pending.size
}

suspend fun removeQueuedMessage(messages: MessageRepository, messageId: String) {
    messages.deleteLocal(messageId)
}

suspend fun clearQueuedMessages(outbox: OutboxMessageDao, messages: MessageRepository): Int {
    val ids = outbox.observePending().first().map { it.messageId }.distinct()
    ids.forEach { messageId -> messages.deleteLocal(messageId) }
    return ids.size
}
