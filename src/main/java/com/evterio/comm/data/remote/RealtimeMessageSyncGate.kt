/*
 * Lets each call with a non-blank message ID sync, but throttles ID-less fallback syncs to one per
 * minFallbackGapMs.
 */
package com.evterio.comm.data.remote

class RealtimeMessageSyncGate(
    private val minFallbackGapMs: Long = 1_500L,
) {
    private var lastFallbackAt: Long? = null

    @Synchronized
    fun shouldSync(
        remoteMessageId: String?,
        now: Long,
    ): Boolean {
        if (!remoteMessageId.isNullOrBlank()) return true

        val previous = lastFallbackAt
        // A blocked call leaves lastFallbackAt unchanged, so with the default a fallback at 1000
        // blocks 2000 but allows 2500.
        if (previous != null && now - previous < minFallbackGapMs) return false

        lastFallbackAt = now
        return true
    }
}
