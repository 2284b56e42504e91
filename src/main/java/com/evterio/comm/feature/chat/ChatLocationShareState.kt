/*
 * Holds location-sharing flags plus an epoch-millisecond deadline that decides liveness.
 */
package com.evterio.comm.feature.chat

data class ChatLocationShareState(
    val premium: Boolean = false,
    val entitlementChecked: Boolean = false,
    val working: Boolean = false,
    val liveUntilEpochMs: Long = 0L,
    val notice: String? = null,
) {
    /**
     * Recomputed on every read; the zero default is never live.
     */
    val live: Boolean get() = liveUntilEpochMs > System.currentTimeMillis()
}
