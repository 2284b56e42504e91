/*
 * Lists the four routes a CrossAppTransitionIntent can be assigned.
 */
package com.evterio.comm.core.crossapp

enum class CrossAppTransitionRoute {
    PRESENTATION_ONLY,
    NAV_SOURCE_REQUIRED,
    COMMS_SOURCE_REQUIRED,
    SISTER_SOURCE_REQUIRED,
}
