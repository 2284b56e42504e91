/*
 * Outcome of opening Nav: launched, Nav unresolvable or failing to start, or event rejected with a
 * reason.
 */
package com.evterio.comm.core.crossapp

internal sealed interface NavOpenResult {
    data object Opened : NavOpenResult

    data class NavUnavailable(val message: String = "AnonIncog Nav is required to open this alert.") : NavOpenResult

    data class InvalidEvent(val reason: String) : NavOpenResult
}
