/*
 * Counts inserted, updated, unchanged and stale-rejected events, plus presentation ids to clear.
 */
package com.evterio.comm.core.crossapp

data class CrossAppReconcileResult(
    val inserted: Int,
    val updated: Int,
    val unchanged: Int,
    val staleRejected: Int,
    val presentationEventIdsToClear: Set<String>,
)
