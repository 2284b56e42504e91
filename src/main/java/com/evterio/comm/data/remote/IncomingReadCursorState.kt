package com.evterio.comm.data.remote

internal class IncomingReadCursorState(
    private val read: (String) -> Long,
    private val write: (String, Long) -> Unit,
) {
    /**
     * Synchronized so racing callers cannot replace a higher cursor with a lower one.
     */
    @Synchronized
    fun through(userId: String, channelId: String, localFallback: Long? = null): Long? {
        if (userId.isBlank() || channelId.isBlank()) return null
        // Length prefixes keep keys distinct. User "a:1" with channel "2" gives "3:a:1:1:2", and
        // user "a" with channel "1:2" gives "1:a:3:1:2".
        val key = "${userId.length}:$userId:${channelId.length}:$channelId"
        val current = read(key).coerceAtLeast(0L)
        // The cursor only moves forward. Negatives count as 0, and 0 means unset, which is
        // returned as null.
        val changed = maxOf(current, localFallback?.coerceAtLeast(0L) ?: 0L)
        if (changed > current) write(key, changed)
        return changed.takeIf { it > 0L }
    }

    suspend fun advanceAndApply(
        userId: String,
        channelId: String,
        through: Long,
        apply: suspend (Long) -> Unit,
    ) {
        val cursor = this.through(userId, channelId, through) ?: return
        apply(cursor)
    }

    suspend fun reconcileIncoming(
        userId: String,
        channelId: String,
        messageTime: Long,
        apply: suspend (Long) -> Unit,
    ) {
        val cursor = through(userId, channelId) ?: return
        if (IncomingMessageReadPolicy.withinReadCursor(true, messageTime, cursor)) apply(cursor)
    }
}
