/*
 * ViewModel that exposes the pending outbox list and its count as StateFlows and runs the retry,
 * remove and clear actions in viewModelScope through the QueueRetry helpers. Each action ends by
 * writing a status string into result for the UI to show.
 */
package com.evterio.comm.feature.home

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.data.local.entity.OutboxMessageEntity
import com.evterio.comm.domain.repository.MessageRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class QueueViewModel @Inject constructor(
    private val outbox: OutboxMessageDao,
    @param:ApplicationContext private val context: Context,
    private val messages: MessageRepository,
) : ViewModel() {
    /**
     * The upstream flow stays collected for five seconds after the last subscriber leaves, so a
     * quick configuration change does not restart it. It starts as an empty list.
     */
    val pending: StateFlow<List<OutboxMessageEntity>> = outbox.observePending().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val count: StateFlow<Int> = outbox.count().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    /**
     * This is null until the first action completes, and each later action overwrites it.
     */
    val result = MutableStateFlow<String?>(null)

    fun retry() {
        viewModelScope.launch {
            val retried = retryPendingMessages(outbox, messages)
            // For example, 1 gives "Retrying 1 queued message" and 3 gives "Retrying 3 queued
            // messages"; 0 means the outbox was empty.
            result.value = if (retried > 0) "Retrying $retried queued message${if (retried == 1) "" else "s"}" else "No queued messages"
        }
    }

    fun remove(messageId: String) {
        viewModelScope.launch {
            removeQueuedMessage(messages, messageId)
            result.value = "Queued message removed"
        }
    }

    fun clearAll() {
        viewModelScope.launch {
            val cleared = clearQueuedMessages(outbox, messages)
            result.value = if (cleared > 0) "Cleared $cleared queued message${if (cleared == 1) "" else "s"}" else "No queued messages"
        }
    }
}
