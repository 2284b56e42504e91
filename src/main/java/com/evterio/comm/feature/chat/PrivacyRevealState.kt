package com.evterio.comm.feature.chat

/**
 * UI state for an active reveal.
 */
data class PrivacyRevealState(
    val submitting: Boolean = false,
    val failures: Int = 0,
    val blockedUntil: Long = 0L,
    val error: String? = null,
)
