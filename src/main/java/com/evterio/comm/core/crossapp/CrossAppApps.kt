/*
 * Holds the string ids for Nav, Comms, Evac and Survival with their package names, and sets that
 * group them as valid sources, valid destinations, and the sister SOS sources whose alerts get
 * SOS-specific notification text.
 */
package com.evterio.comm.core.crossapp

/** Cross-app source and destination ids and their packages. */
object CrossAppApps {
    const val NAV = "nav"
    const val COMMS = "comms"
    const val NAV_PACKAGE = "com.evterio.vectornav"
    const val COMMS_PACKAGE = "com.evterio.comm"

    const val EVAC = "evac"
    const val EVAC_PACKAGE = "com.anonincog.evac"
    const val SURVIVAL = "survival"
    const val SURVIVAL_PACKAGE = "com.anonincog.survival"

    val canonicalSources = setOf(NAV, COMMS, EVAC, SURVIVAL)
    val canonicalDestinations = setOf(NAV, COMMS)
    val sisterSosSources = setOf(EVAC, SURVIVAL)
}
