package com.evterio.comm.core.crossapp

/**
 * Normalizes Nav and Comms inputs into the common cross-app event.
 */
object CrossAppEventBridge {
    fun fromNav(input: NavOperationalEventInput): CrossAppEvent {
        // Any eventType other than these three throws IllegalArgumentException.
        require(input.eventType in setOf("command", "waypoint", "sos")) {
            "Unknown Nav container event type"
        }
        // Nav events always target Comms. The incoming provenance is kept while the relay history
        // restarts as just Nav, and safePreview is dropped unless previewAllowed.
        return CrossAppEvent(
            sourceApp = CrossAppApps.NAV,
            originalSourceApp = CrossAppApps.NAV,
            destinationApp = CrossAppApps.COMMS,
            eventType = input.eventType,
            eventId = input.eventId,
            eventRevision = input.eventRevision,
            commandId = input.commandId,
            responseCode = input.responseCode,
            senderUserId = input.senderUserId,
            senderDisplayName = input.senderDisplayName,
            teamId = input.teamId,
            groupId = input.groupId,
            latitude = input.latitude,
            longitude = input.longitude,
            locationRef = input.locationRef,
            createdAtEpochMs = input.createdAtEpochMs,
            priority = priorityForNav(input),
            actionPayload = input.actionPayload,
            expiresAtEpochMs = input.expiresAtEpochMs,
            relayHistory = listOf(CrossAppApps.NAV),
            provenance = input.provenance,
            previewAllowed = input.previewAllowed,
            safePreview = input.safePreview.takeIf { input.previewAllowed },
        )
    }

    /**
     * Comms events always target Nav. eventId takes the form "comms:<type>:<objectId>", for
     * example "comms:message:42". actionPayload holds open_channel_id only when conversationId is
     * set and is empty otherwise.
     */
    fun fromComms(input: CommsActivityInput): CrossAppEvent = CrossAppEvent(
        sourceApp = CrossAppApps.COMMS,
        originalSourceApp = CrossAppApps.COMMS,
        destinationApp = CrossAppApps.NAV,
        eventType = input.eventType,
        eventId = "comms:${input.eventType}:${input.sourceObjectId}",
        eventRevision = input.eventRevision,
        senderUserId = input.senderUserId,
        senderDisplayName = input.senderDisplayName,
        conversationId = input.conversationId,
        groupId = input.groupId,
        createdAtEpochMs = input.createdAtEpochMs,
        priority = input.priority,
        actionPayload = input.conversationId?.let { mapOf("open_channel_id" to it) }.orEmpty(),
        relayHistory = listOf(CrossAppApps.COMMS),
        provenance = input.provenance,
        previewAllowed = input.previewAllowed,
        safePreview = input.safePreview.takeIf { input.previewAllowed },
    )

    /**
     * Non-sos events are NORMAL. An sos event is HIGH when severity equals "warning" or category
     * contains "amber", ignoring case. Any other sos event, including one missing both keys, is
     * CRITICAL.
     */
    private fun priorityForNav(input: NavOperationalEventInput): CrossAppPriority = when {
        input.eventType != "sos" -> CrossAppPriority.NORMAL
        input.actionPayload["severity"]?.equals("warning", ignoreCase = true) == true ||
            input.actionPayload["category"]?.contains("amber", ignoreCase = true) == true ->
            CrossAppPriority.HIGH
        else -> CrossAppPriority.CRITICAL
    }
}
