/*
 * Defines string type names for cross-app events. SOS and NAV_SOS share one value, so the string
 * alone does not tell them apart.
 */
package com.evterio.comm.core.crossapp

/** String type names of cross-app events. */
object CrossAppEventTypes {
    const val SOS = "sos"

    const val NAV_SOS = "sos"
    const val NAV_COMMAND = "command"
    const val NAV_WAYPOINT = "waypoint"

    const val COMMS_MISSED_CALL = "missed_call"
    const val COMMS_PRIORITY_MESSAGE = "priority_message"
    const val COMMS_DIRECT_MESSAGE = "direct_message"
    const val COMMS_GROUP_MESSAGE = "group_message"
}
