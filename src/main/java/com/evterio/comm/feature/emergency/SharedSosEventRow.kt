package com.evterio.comm.feature.emergency

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One shared SOS event row: category, message, sender, location, radius,
 * optional distance and needed assistance.
 *
 * @param helpNeeded raw value of `help_needed`.
 * @param distanceMeters distance in meters, or null when not provided.
 */
@Serializable
data class SharedSosEventRow(
    val id: String? = null,
    @SerialName("event_id") val eventId: String? = null,
    @SerialName("sender_user_id") val senderUserId: String = "",
    @SerialName("sender_callsign") val senderCallsign: String = "",
    val category: String = "Emergency",
    val message: String? = null,
    @SerialName("people_count") val peopleCount: Int? = null,
    @SerialName("help_needed") val helpNeeded: String? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    @SerialName("accuracy_m") val accuracyMeters: Double? = null,
    @SerialName("radius_m") val radiusMeters: Int = 5_000,
    @SerialName("distance_m") val distanceMeters: Double? = null,
    val status: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    /**
     * How many receivers acknowledged the event; absent reads as none.
     */
    @SerialName("ack_count") val ackCount: Int = 0,
) {
    /** Stable key: prefers the event id, falls back to the row id, else empty. */
    val stableId: String get() = eventId ?: id.orEmpty()
}
