package com.evterio.comm.data.repository

import com.evterio.comm.core.notifications.ActiveConversationVisibility
import com.evterio.comm.domain.repository.MessageRepository
import javax.inject.Inject

/**
 * Every MessageRepository member except markRead passes unchanged to the delegate.
 */
class VisibilityAwareMessageRepository @Inject constructor(
    private val delegate: ProdMessageRepository,
) : MessageRepository by delegate {
    // Only marks messages read while the conversation is actually on screen.
    override suspend fun markRead(channelId: String) {
        // A hidden conversation returns silently, without error.
        if (ActiveConversationVisibility.isVisible(channelId)) delegate.markRead(channelId)
    }
}
