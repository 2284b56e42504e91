package com.evterio.comm.feature.chat

/**
 * Ids of the incoming messages that were unread when the chat opened, oldest first. It is taken
 * before the chat is marked read, so the divider stays where it was once the messages turn Read.
 */
data class InitialUnreadBoundary(val messageIds: List<String>)

internal object UnreadBoundaryResolver {
    /**
     * The first boundary id still in the timeline, or null when none is left; messages burned or
     * deleted since opening are skipped so the divider moves to the next unread one.
     */
    fun firstSurviving(boundaryIds: List<String>, timelineIds: Set<String>): String? =
        boundaryIds.firstOrNull { it in timelineIds }
}
