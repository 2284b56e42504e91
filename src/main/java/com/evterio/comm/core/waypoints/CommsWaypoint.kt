/*
 * A serializable waypoint record whose init block checks every field at construction and throws
 * IllegalArgumentException on the first failing rule.
 */
package com.evterio.comm.core.waypoints

import com.evterio.comm.core.crossapp.CrossAppApps
import kotlinx.serialization.Serializable

@Serializable
data class CommsWaypoint(
    val waypointId: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double? = null,
    val accuracyMeters: Double? = null,
    val category: String = "Saved",
    val note: String? = null,
    val sourceApp: String = "comms",
    val sourceEventRef: String? = null,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val favorite: Boolean = false,
    val sharedScope: String? = null,
    val teamId: String? = null,
    val folderId: String? = null,
) {
    init {
        // The ID must be 1 to 180 letters, digits, dots, underscores, colons or hyphens, so
        // "wp:42" passes and "wp 42" fails.
        require(waypointId.matches(Regex("^[A-Za-z0-9._:-]{1,180}$")))
        require(name.isNotBlank() && name.length <= 120)
        require(latitude in -90.0..90.0)
        require(longitude in -180.0..180.0)
        // A null altitude skips the check, while NaN or infinity fails.
        require(altitudeMeters?.isFinite() ?: true)
        require(accuracyMeters?.isFinite() ?: true)
        require(accuracyMeters == null || accuracyMeters >= 0.0)
        require(category.isNotBlank() && category.length <= 60)
        require(note == null || note.length <= 500)
        require(sourceApp in CrossAppApps.canonicalSources)
        // Equal timestamps are allowed, but created 1000 with updated 999 fails.
        require(createdAtEpochMs > 0 && updatedAtEpochMs >= createdAtEpochMs)
    }
}
