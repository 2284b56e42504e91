/*
 * Holds one alert record that kotlinx.serialization reads from or writes to JSON, mapping
 * snake_case keys such as event_id onto Kotlin properties.
 */
package com.evterio.comm.feature.alerts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys with defaults may be absent from the input, but a missing key without a default, such as
 * created_at, makes decoding throw. The timestamps are kept as unparsed strings.
 */
@Serializable
data class NavSosAlert(
    @SerialName("event_id") val eventId: String,
    val kind: String,
    val severity: String,
    @SerialName("sender_callsign") val senderCallsign: String,
    @SerialName("team_name") val teamName: String = "",
    val category: String,
    val message: String = "",
    @SerialName("people_count") val peopleCount: Int? = null,
    @SerialName("help_needed") val helpNeeded: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerialName("distance_m") val distanceM: Double? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("expires_at") val expiresAt: String,
)
