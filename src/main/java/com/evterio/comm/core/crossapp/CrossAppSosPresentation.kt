/*
 * Reads SOS details back out of a CrossAppEvent's string payload and turns them into display
 * values. Each parser uppercases the stored text and calls valueOf inside runCatching, so an
 * unknown or malformed value yields null instead of throwing. severity falls back to the event's
 * priority when its payload value is unusable. The label functions map parsed values and source
 * app names to fixed uppercase text.
 */
package com.evterio.comm.core.crossapp

/** Defensive helpers for SOS display. Hostile payloads can only make data unknown. */
object CrossAppSosPresentation {
    /**
     * A parseable payload value wins. Otherwise an "sos" event reads RED when CRITICAL and AMBER
     * at any other priority, and non-sos events give null; payload "red" gives RED, while payload
     * "purple" with HIGH priority gives AMBER.
     */
    fun severity(event: CrossAppEvent): CrossAppSosSeverity? {
        event.actionPayload["sos_severity"]?.let { value ->
            runCatching { CrossAppSosSeverity.valueOf(value.uppercase()) }.getOrNull()?.let { return it }
        }
        return if (event.eventType == "sos") {
            if (event.priority == CrossAppPriority.CRITICAL) CrossAppSosSeverity.RED else CrossAppSosSeverity.AMBER
        } else null
    }

    /**
     * Null when the key is absent or its value matches no constant.
     */
    fun lifecycle(event: CrossAppEvent): CrossAppSosLifecycle? =
        event.actionPayload["sos_lifecycle"]?.let {
            runCatching { CrossAppSosLifecycle.valueOf(it.uppercase()) }.getOrNull()
        }

    fun reason(event: CrossAppEvent): CrossAppSosReasonCode? =
        event.actionPayload["sos_reason_code"]?.let {
            runCatching { CrossAppSosReasonCode.valueOf(it.uppercase()) }.getOrNull()
        }

    /**
     * All three conditions must hold, and the provenance value must be exactly the lowercase
     * string "true".
     */
    fun isVerifiedCritical(event: CrossAppEvent): Boolean =
        event.eventType == "sos" &&
            severity(event) == CrossAppSosSeverity.RED &&
            event.provenance["bridge_signature_verified"] == "true"

    /**
     * Any source app value not listed here falls back to the generic label.
     */
    fun sourceLabel(event: CrossAppEvent): String = when (event.originalSourceApp) {
        "evac" -> "ANONINCOG EVAC"
        "survival" -> "ANONINCOG SURVIVAL"
        "nav" -> "ANONINCOG NAV"
        else -> "ANONINCOG"
    }

    /**
     * The when is exhaustive, so adding a reason code constant requires a new branch here.
     */
    fun reasonLabel(event: CrossAppEvent): String = when (reason(event)) {
        CrossAppSosReasonCode.MEDICAL_EMERGENCY -> "MEDICAL EMERGENCY"
        CrossAppSosReasonCode.INJURED -> "INJURED"
        CrossAppSosReasonCode.TRAPPED -> "TRAPPED"
        CrossAppSosReasonCode.EXTRACTION_REQUIRED -> "EXTRACTION REQUIRED"
        CrossAppSosReasonCode.EVACUATION_REQUIRED -> "EVACUATION REQUIRED"
        CrossAppSosReasonCode.LOST_OR_STRANDED -> "LOST OR STRANDED"
        CrossAppSosReasonCode.WEATHER_EXPOSURE -> "WEATHER EXPOSURE"
        CrossAppSosReasonCode.FIRE -> "FIRE"
        CrossAppSosReasonCode.FLOOD -> "FLOOD"
        CrossAppSosReasonCode.WATER_DANGER -> "WATER DANGER"
        CrossAppSosReasonCode.ANIMAL_THREAT -> "ANIMAL THREAT"
        CrossAppSosReasonCode.VEHICLE_INCIDENT -> "VEHICLE INCIDENT"
        CrossAppSosReasonCode.SHELTER_REQUIRED -> "SHELTER REQUIRED"
        CrossAppSosReasonCode.SECURITY_THREAT -> "SECURITY THREAT"
        CrossAppSosReasonCode.THREAT_TO_LIFE -> "THREAT TO LIFE"
        CrossAppSosReasonCode.OTHER_EMERGENCY -> "EMERGENCY"
        // Reached both when the key is missing and when its value cannot be parsed; only a nav
        // source gets a distinct label.
        null -> if (event.originalSourceApp == "nav") "NAV EMERGENCY" else "EMERGENCY"
    }
}
