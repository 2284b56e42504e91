/*
 * Outcome of a store write: the saved waypoint, or a rejection code string.
 */
package com.evterio.comm.core.waypoints

sealed interface WaypointSaveResult {
    data class Saved(val waypoint: CommsWaypoint) : WaypointSaveResult
    data class Rejected(val code: String) : WaypointSaveResult
}
