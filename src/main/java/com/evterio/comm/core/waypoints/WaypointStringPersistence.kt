/*
 * Reads and writes the whole waypoint list as one string; the store treats a null or blank read as
 * no waypoints.
 */
package com.evterio.comm.core.waypoints

interface WaypointStringPersistence {
    fun read(): String?
    fun write(value: String)
}
