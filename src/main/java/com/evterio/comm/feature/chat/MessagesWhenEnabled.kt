/*
 * Streams the channel's messages from the repository when local history is on; otherwise emits one
 * empty list and completes.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.domain.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

internal fun ChatViewModel.messagesWhenEnabled(usesLocalHistory: Boolean): Flow<List<Message>> =
    if (usesLocalHistory) {
        messagesRepo.messages(channelId)
    } else {
        flowOf(emptyList())
    }
