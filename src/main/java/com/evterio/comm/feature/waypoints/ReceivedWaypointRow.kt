/*
 * One decoded incoming waypoint message, with its message id, payload and receipt time in epoch
 * milliseconds.
 */
package com.evterio.comm.feature.waypoints

import com.evterio.comm.core.waypoints.WaypointChatPayload

data class ReceivedWaypointRow(
    val messageId: String,
    val payload: WaypointChatPayload,
    val receivedAtEpochMs: Long,
)
