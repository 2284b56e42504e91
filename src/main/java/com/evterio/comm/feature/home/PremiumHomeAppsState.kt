package com.evterio.comm.feature.home

/**
 * Starts as loading so the UI waits for the first refresh.
 */
data class PremiumHomeAppsState(
    val loading: Boolean = true,
    val premium: Boolean = false,
    val apps: List<PremiumHomeAppItem> = emptyList(),
    val error: String? = null,
) {
    /** Pending events over all apps, for the summary above the list. */
    val totalPending: Long get() = apps.sumOf { it.pendingCount }
}
