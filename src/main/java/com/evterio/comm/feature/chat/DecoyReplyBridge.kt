/*
 * Keeps one pending reply target per channel in a concurrent map, which update sets or clears.
 */
package com.evterio.comm.feature.chat

import java.util.concurrent.ConcurrentHashMap

internal object DecoyReplyBridge {
    private val selectedReplyIds = ConcurrentHashMap<String, String>()

    fun update(channelId: String, replyToId: String?) {
        if (channelId.isBlank()) return
        if (replyToId.isNullOrBlank()) {
            selectedReplyIds.remove(channelId)
        } else {
            selectedReplyIds[channelId] = replyToId
        }
    }

    /**
     * Reading removes the entry, so a second call returns null until update runs again.
     */
    fun current(channelId: String): String? =
        selectedReplyIds.remove(channelId)?.takeIf { it.isNotBlank() }

    fun clear(channelId: String) {
        selectedReplyIds.remove(channelId)
    }
}
