/*
 * Launches a fixed navigation package's launch activity, passing a waypoint's id, name and
 * coordinates as intent extras, plus altitude and source reference when present. isAvailable and
 * open use the same launch-intent lookup. open returns false when that package has no launch
 * intent or when starting the activity throws.
 */
package com.evterio.comm.core.waypoints

import android.content.Context
import android.content.Intent

class WaypointNavRouter(private val context: Context) {
    fun isAvailable(): Boolean =
        context.packageManager.getLaunchIntentForPackage(NAV_PACKAGE) != null

    fun open(waypoint: CommsWaypoint): Boolean {
        val intent = context.packageManager.getLaunchIntentForPackage(NAV_PACKAGE)
            ?: return false
        // NEW_TASK is needed to start an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("open_waypoint", true)
        intent.putExtra("waypoint_id", waypoint.waypointId)
        intent.putExtra("waypoint_name", waypoint.name)
        intent.putExtra("waypoint_latitude", waypoint.latitude)
        intent.putExtra("waypoint_longitude", waypoint.longitude)
        waypoint.altitudeMeters?.let { intent.putExtra("waypoint_altitude_m", it) }
        waypoint.sourceEventRef?.let { intent.putExtra("source_event_ref", it) }
        return runCatching {
            context.startActivity(intent)
            true
        }.getOrDefault(false)
    }

    private companion object {
        const val NAV_PACKAGE = "com.evterio.vectornav"
    }
}
