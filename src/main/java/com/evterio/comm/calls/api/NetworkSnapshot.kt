package com.evterio.comm.calls.api

/**
 * Snapshot of the underlying transport and its epoch counter.
 */
data class NetworkSnapshot(
    val epoch: Long,
    val type: NetworkType,
    val validated: Boolean,
)
