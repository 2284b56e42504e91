/*
 * Carries waypoints through chat as text: encode copies a waypoint's fields into a
 * WaypointChatPayload and writes it as JSON after a fixed versioned prefix, and decode reverses
 * this.
 */
package com.evterio.comm.core.waypoints

import kotlinx.serialization.json.Json

object WaypointChatCodec {
    const val PREFIX = "anonincog-waypoint:v1:"
    private val json = Json {
        encodeDefaults = true
        // Strict parsing: a payload with any unrecognised key fails, so decode returns null.
        ignoreUnknownKeys = false
    }

    fun encode(waypoint: CommsWaypoint): String {
        val payload = json.encodeToString(
            WaypointChatPayload.serializer(),
            WaypointChatPayload(
                waypointId = waypoint.waypointId,
                name = waypoint.name,
                latitude = waypoint.latitude,
                longitude = waypoint.longitude,
                altitudeMeters = waypoint.altitudeMeters,
                accuracyMeters = waypoint.accuracyMeters,
                category = waypoint.category,
                note = waypoint.note,
                sourceApp = waypoint.sourceApp,
                sourceEventRef = waypoint.sourceEventRef,
                createdAtEpochMs = waypoint.createdAtEpochMs,
                teamId = waypoint.teamId,
            ),
        )
        return "$PREFIX$payload"
    }

    fun decode(text: String): WaypointChatPayload? {
        // Ordinary chat text is turned away here, before any JSON parsing.
        if (!text.startsWith(PREFIX)) return null
        val encoded = text.removePrefix(PREFIX)
        // Malformed JSON yields null instead of throwing.
        return runCatching {
            json.decodeFromString(WaypointChatPayload.serializer(), encoded)
        }.getOrNull()
    }

}
