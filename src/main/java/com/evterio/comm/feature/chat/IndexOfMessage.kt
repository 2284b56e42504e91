package com.evterio.comm.feature.chat

/**
 * Timeline index of the message with this local id, or -1 when it is not loaded. Timeline indices
 * are LazyColumn indices, so the result can be scrolled to directly.
 */
internal fun indexOfMessage(timeline: List<ChatTimelineItem>, messageId: String): Int =
    timeline.indexOfFirst { it is ChatTimelineItem.MessageItem && it.message.id == messageId }

/**
 * Like indexOfMessage, but a notification target may name either the local id or the remote
 * message id.
 */
internal fun List<ChatTimelineItem>.indexOfMessageTarget(targetId: String): Int =
    indexOfFirst {
        it is ChatTimelineItem.MessageItem &&
            (it.message.id == targetId || it.message.remoteMessageId == targetId)
    }
