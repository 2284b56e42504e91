/*
 * Returns true to skip a wake when the status is missing, the message is outgoing, read, burned,
 * failed or expired, or it falls before a read or history-clear cutoff.
 */
package com.evterio.comm.core.push

object MessageWakePolicy {
    /**
     * Cutoffs are inclusive: timestamp 500 with readThrough 500 suppresses, and historyClearedAt 0
     * disables that check.
     */
    fun suppress(
        status: String?,
        readAt: Long?,
        outgoing: Boolean,
        expiresAt: Long?,
        now: Long,
        timestamp: Long? = null,
        readThrough: Long? = null,
        historyClearedAt: Long = 0,
    ): Boolean = status == null ||
        outgoing ||
        readAt != null ||
        status in setOf("Read", "Burned", "Failed") ||
        expiresAt != null && expiresAt <= now ||
        timestamp != null && readThrough != null && timestamp <= readThrough ||
        timestamp != null && historyClearedAt > 0 && timestamp <= historyClearedAt
}
