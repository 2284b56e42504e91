/*
 * Keeps the whole waypoint set as one string under a single key in a private SharedPreferences
 * file.
 */
package com.evterio.comm.core.waypoints

import android.content.Context

class SharedPreferencesWaypointPersistence(
    context: Context,
) : WaypointStringPersistence {
    private val prefs = context.getSharedPreferences(
        "comms_waypoint_drawer_v1",
        Context.MODE_PRIVATE,
    )

    /**
     * Yields null until the first write.
     */
    override fun read(): String? =
        prefs.getString("waypoints", null)

    override fun write(value: String) {
        // apply() updates memory at once and saves to disk in the background.
        prefs.edit().putString("waypoints", value).apply()
    }

}
