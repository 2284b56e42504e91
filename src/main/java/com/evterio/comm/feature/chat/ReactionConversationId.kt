/*
 * Yields the remote conversation id for reactions, or null when reactions are off or no channel is
 * available.
 */
package com.evterio.comm.feature.chat

internal fun reactionConversationId(
    state: ChatChannelState,
    usesReactions: Boolean,
): String? {
    if (!usesReactions) {
        return null
    }
    return (state as? ChatChannelState.Available)
        ?.channel
        ?.remoteConversationId
}
