package com.evterio.comm.core.crossapp

import kotlinx.serialization.Serializable

/**
 * Identifies which source of truth owns a cross-app value.
 */
@Serializable
enum class CrossAppCanonicalOwner {
    /**
     * kotlinx.serialization encodes enum constants by name, so renaming a constant breaks stored
     * values.
     */
    NAV_TEAM_EVENT,
    COMMS_MESSAGE,
    SISTER_APP_SOS,
    CROSS_APP_PRESENTATION,
}
