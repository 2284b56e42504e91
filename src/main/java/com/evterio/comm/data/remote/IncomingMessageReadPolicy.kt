package com.evterio.comm.data.remote

import java.time.Instant

internal object IncomingMessageReadPolicy {
    fun withinReadCursor(incoming: Boolean, messageTime: Long, through: Long?): Boolean =
        incoming && through != null && messageTime <= through

    /**
     * Earliest parseable read receipt by the current user. The type matches in any case,
     * unparseable timestamps are skipped, and the result is null if none remain.
     */
    fun ownReadAt(currentUser: String, rows: List<MessageReceiptRow>): Long? =
        rows.filter { it.userId == currentUser && it.type.equals("read", ignoreCase = true) }
            .mapNotNull { row ->
                runCatching { Instant.parse(row.createdAt).toEpochMilli() }.getOrNull()
            }
            .minOrNull()
}
