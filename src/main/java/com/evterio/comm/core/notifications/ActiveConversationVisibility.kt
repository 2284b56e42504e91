/*
 * Holds at most one on-screen channel id in an atomic slot; enter overwrites it, and blank ids
 * never count as visible.
 */
package com.evterio.comm.core.notifications

import java.util.concurrent.atomic.AtomicReference

object ActiveConversationVisibility {
    private val visibleChannel = AtomicReference<String?>(null)

    fun enter(channelId: String) {
        channelId.takeIf(String::isNotBlank)?.let(visibleChannel::set)
    }

    fun leave(channelId: String) {
        // Compare-and-set means leaving a stale channel cannot clear a newer one.
        visibleChannel.compareAndSet(channelId, null)
    }

    fun isVisible(channelId: String?): Boolean =
        !channelId.isNullOrBlank() && channelId == visibleChannel.get()

    fun currentChannelId(): String? = visibleChannel.get()

    internal fun clearForTest() {
        visibleChannel.set(null)
    }
}
