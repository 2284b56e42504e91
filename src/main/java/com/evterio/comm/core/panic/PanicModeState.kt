package com.evterio.comm.core.panic

/**
 * Panic alert is enabled by default.
 */
data class PanicModeState(
    val enabled: Boolean = true,
    val active: Boolean = false,
    val activatedAtEpochMs: Long? = null,
    val recipientContactIds: Set<String> = emptySet(),
    val shareLastKnownLocation: Boolean = false,
)
