package com.evterio.comm.core.waypoints

import com.evterio.comm.core.crossapp.CrossAppApps
import kotlinx.serialization.Serializable

/**
 * Waypoint payload shared through chat.
 *
 * `schemaVersion` must be 1; coordinates must be in range and `sourceApp`
 * must be one of the canonical cross-app sources.
 */
@Serializable
data class WaypointChatPayload(
    val schemaVersion: Int = 1,
    val waypointId: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double? = null,
    val accuracyMeters: Double? = null,
    val category: String = "Shared",
    val note: String? = null,
    val sourceApp: String,
    val sourceEventRef: String? = null,
    val createdAtEpochMs: Long,
    val teamId: String? = null,
) {
    /**
     * Runs on every construction, including deserialization, so an invalid payload throws
     * IllegalArgumentException.
     */
    init {
        require(schemaVersion == 1)
        // Both bounds are inclusive; NaN fails these range checks and is rejected.
        require(latitude in -90.0..90.0)
        require(longitude in -180.0..180.0)
        require(sourceApp in CrossAppApps.canonicalSources)
    }
}
