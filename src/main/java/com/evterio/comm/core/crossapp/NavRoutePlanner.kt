/*
 * Validates a cross-app event and, if it passes, maps it into a NavLaunchRequest whose extras use
 * only a fixed set of keys. Both source fields must be "nav", the type must be command, waypoint
 * or sos, and the source reference and team id must match the id pattern; any failure returns
 * null. Optional fields that fail their check are left out without rejecting the event.
 */
package com.evterio.comm.core.crossapp

/** Accepts only validated Nav-originated team events and builds an allowlist of extras for Nav. */
internal object NavRoutePlanner {
    /**
     * Allows 1 to 180 ASCII letters, digits, dots, underscores, colons or hyphens; "team-42"
     * passes, while "team 42" fails on the space.
     */
    private val id: Regex = Regex("^[A-Za-z0-9._:-]{1,180}$")

    fun plan(event: CrossAppEvent): NavLaunchRequest? {
        if (event.originalSourceApp != "nav" || event.sourceApp != "nav") return null
        if (event.eventType !in setOf(NavCommandContract.TEAM_EVENT_COMMAND, NavCommandContract.TEAM_EVENT_WAYPOINT, NavCommandContract.TEAM_EVENT_SOS)) return null
        val sourceRef = event.actionPayload["source_event_ref"]?.takeIf(id::matches) ?: return null
        val teamId = event.teamId?.takeIf(id::matches) ?: return null
        val extras = linkedMapOf(
            "cross_app_schema_version" to "1",
            "cross_app_event_id" to sourceRef,
            "cross_app_event_type" to event.eventType,
            "source_app" to "com.evterio.comm",
            "route_kind" to "team_event",
            "team_id" to teamId,
        )
        event.groupId?.takeIf(id::matches)?.let { extras["group_id"] = it }
        // Matching uses the trimmed uppercase form, but the value is stored as received.
        event.commandId?.takeIf { NavCommandContract.isKnownCommand(it) || NavCommandContract.isKnownReply(it) }?.let { extras["command_id"] = it }
        event.locationRef?.takeIf(id::matches)?.let { extras["location_id"] = it }
        event.latitude?.let { extras["lat"] = it.toString() }
        event.longitude?.let { extras["lng"] = it.toString() }
        event.senderUserId?.takeIf(id::matches)?.let { extras["sender_ref"] = it }
        return NavLaunchRequest(extras = extras)
    }
}
