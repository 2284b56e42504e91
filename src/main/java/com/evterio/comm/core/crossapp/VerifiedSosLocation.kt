package com.evterio.comm.core.crossapp

import kotlinx.serialization.Serializable

/**
 * Where a sister-app SOS was raised, as its sender captured it. CrossAppSosIntake copies the
 * coordinates onto the event and the other three fields into its payload.
 */
@Serializable
data class VerifiedSosLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val capturedAtEpochMs: Long,
    val verified: Boolean,
)
