/*
 * Immutable row describing one call: the peer, direction, start time, and whether it connected or
 * failed.
 */
package com.evterio.comm.calls.integration

import com.evterio.comm.calls.api.CallDirection

data class CallsV2RecentCall(
    val callId: String,
    val peerUserId: String,
    val peerName: String,
    val direction: CallDirection,
    val startedAtEpochMs: Long,
    val connected: Boolean,
    val failed: Boolean,
)
