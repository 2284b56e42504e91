/*
 * Reasons an SOS can carry. Each is stored by name under sos_reason_code, and every constant has
 * its own branch in reasonLabel.
 */
package com.evterio.comm.core.crossapp

import kotlinx.serialization.Serializable

@Serializable
enum class CrossAppSosReasonCode {
    INJURED,
    MEDICAL_EMERGENCY,
    THREAT_TO_LIFE,
    TRAPPED,
    LOST_OR_STRANDED,
    FIRE,
    FLOOD,
    WATER_DANGER,
    EVACUATION_REQUIRED,
    EXTRACTION_REQUIRED,
    SHELTER_REQUIRED,
    SECURITY_THREAT,
    WEATHER_EXPOSURE,
    ANIMAL_THREAT,
    VEHICLE_INCIDENT,
    OTHER_EMERGENCY,
}
