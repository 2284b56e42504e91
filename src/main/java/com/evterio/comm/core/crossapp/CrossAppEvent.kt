/*
 * A serializable cross-app event record that validates itself when constructed and derives its
 * presentation state from its fields. The init block rejects events with an unsupported schema,
 * malformed ids, negative revisions, unknown apps or out-of-range coordinates, and applies
 * stricter rules to nav-originated events and sister-app SOS events. Computed properties then
 * classify the canonical owner and decide whether a presentation should be cleared, using
 * CrossAppSosPresentation to read the SOS lifecycle.
 */
package com.evterio.comm.core.crossapp

import kotlinx.serialization.Serializable

/**
 * Some defaults reuse earlier parameters: canonicalRevision falls back to eventRevision,
 * originalSourceApp to sourceApp, and relayHistory to a one-element list holding sourceApp.
 */
@Serializable
data class CrossAppEvent(
    val schemaVersion: Int = 1,
    val eventId: String,
    val eventRevision: Long = 0,
    val canonicalRevision: Long = eventRevision,
    val stateRevision: Long = 0,
    val lastReconciledCanonicalRevision: Long = 0L,
    val sourceApp: String,
    val originalSourceApp: String = sourceApp,
    val destinationApp: String,
    val eventType: String,
    val commandId: String? = null,
    val responseCode: String? = null,
    val senderUserId: String? = null,
    val senderDisplayName: String? = null,
    val conversationId: String? = null,
    val teamId: String? = null,
    val groupId: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationRef: String? = null,
    val createdAtEpochMs: Long,
    val priority: CrossAppPriority = CrossAppPriority.NORMAL,
    val deepLink: String? = null,
    val actionPayload: Map<String, String> = emptyMap(),
    val notificationState: CrossAppNotificationState = CrossAppNotificationState.PENDING,
    val readAtEpochMs: Long? = null,
    val openedAtEpochMs: Long? = null,
    val dismissedAtEpochMs: Long? = null,
    val acknowledgedAtEpochMs: Long? = null,
    val resolvedAtEpochMs: Long? = null,
    val consumedAtEpochMs: Long? = null,
    val expiresAtEpochMs: Long? = null,
    val relayHistory: List<String> = listOf(sourceApp),
    val provenance: Map<String, String> = emptyMap(),
    val previewAllowed: Boolean = false,
    val safePreview: String? = null,
) {
    /**
     * Each require throws IllegalArgumentException, so an invalid event can be neither built nor
     * deserialized.
     */
    init {
        require(schemaVersion == 1)
        // Ids must be 1 to 180 letters, digits, dots, underscores, colons or hyphens, so "evt:42"
        // passes and "evt 42" fails on the space.
        require(eventId.matches(Regex("^[A-Za-z0-9._:-]{1,180}$")))
        require(eventRevision >= 0 && canonicalRevision >= 0 && stateRevision >= 0 && lastReconciledCanonicalRevision >= 0)
        require(sourceApp in CrossAppApps.canonicalSources)
        require(originalSourceApp in CrossAppApps.canonicalSources)
        require(destinationApp in CrossAppApps.canonicalDestinations)
        require(eventType.isNotBlank())
        latitude?.let { require(it in -90.0..90.0) }
        longitude?.let { require(it in -180.0..180.0) }
        // These are the same three types that canonicalOwner maps to NAV_TEAM_EVENT for nav.
        if (originalSourceApp == "nav") {
            require(eventType in setOf("command", "waypoint", "sos"))
        }
        val originalSourceApp = originalSourceApp
        if (originalSourceApp in CrossAppApps.sisterSosSources) {
            require(eventType == "sos") { "Evac/Survival cross-app broadcasts are SOS-only" }
            require(sourceApp == originalSourceApp) { "Sister-app SOS relay provenance may not be rewritten" }
            require(destinationApp == "comms")
            require(!previewAllowed && safePreview == null) {
                "Sister-app SOS cannot supply free-form preview text"
            }
            // Because orEmpty turns a missing key into a zero-length string, the 1-character
            // minimum makes this key effectively required.
            val sourceEventRef = actionPayload["source_event_ref"].orEmpty()
            require(sourceEventRef.matches(Regex("^[A-Za-z0-9._:-]{1,180}$")))
            // The sender identity reference is only checked for well-formedness here.
            val sourceIdentityRef = actionPayload["source_identity_ref"].orEmpty()
            require(sourceIdentityRef.matches(Regex("^[A-Za-z0-9._:-]{1,180}$")))
            // A missing key yields null, which is never in the list, so severity, reason code and
            // lifecycle must each name an enum entry exactly.
            require(actionPayload["sos_severity"] in CrossAppSosSeverity.entries.map { it.name })
            require(actionPayload["sos_reason_code"] in CrossAppSosReasonCode.entries.map { it.name })
            require(actionPayload["sos_lifecycle"] in CrossAppSosLifecycle.entries.map { it.name })
            // Only the exact string "true" passes; a missing flag fails.
            require(provenance["bridge_signature_verified"] == "true")
        }
    }

    /**
     * The first matching branch wins, and anything unmatched falls back to CROSS_APP_PRESENTATION.
     */
    val canonicalOwner: CrossAppCanonicalOwner
        get() = when {
            originalSourceApp == "nav" && eventType in setOf("command", "waypoint", "sos") ->
                CrossAppCanonicalOwner.NAV_TEAM_EVENT
            originalSourceApp == "comms" && eventType in setOf(COMMS_DIRECT_MESSAGE_TYPE, COMMS_GROUP_MESSAGE_TYPE) ->
                CrossAppCanonicalOwner.COMMS_MESSAGE
            originalSourceApp in CrossAppApps.sisterSosSources && eventType == "sos" ->
                CrossAppCanonicalOwner.SISTER_APP_SOS
            else -> CrossAppCanonicalOwner.CROSS_APP_PRESENTATION
        }

    val sourceEventRef: String? get() = actionPayload["source_event_ref"]
    val sourceIdentityRef: String? get() = actionPayload["source_identity_ref"]
    /**
     * True either from a timestamp or from an SOS lifecycle of RESOLVED or CANCELLED, even with no
     * resolvedAtEpochMs set.
     */
    val isResolved: Boolean
        get() = resolvedAtEpochMs != null ||
            CrossAppSosPresentation.lifecycle(this) in setOf(CrossAppSosLifecycle.RESOLVED, CrossAppSosLifecycle.CANCELLED)
    val isConsumed: Boolean get() = consumedAtEpochMs != null
    /**
     * Reads the wall clock on every access, so the same event can flip to expired later; an expiry
     * equal to now already counts.
     */
    val isExpired: Boolean get() = expiresAtEpochMs != null && expiresAtEpochMs <= System.currentTimeMillis()
    /**
     * Trimming and uppercasing let " route_share_stopped " match too.
     */
    val isNavRouteShareStopped: Boolean
        get() = originalSourceApp == "nav" &&
            actionPayload["command"]?.trim()?.uppercase() == "ROUTE_SHARE_STOPPED"
    /**
     * Any single condition is enough to clear; openedAtEpochMs and dismissedAtEpochMs are not
     * among them.
     */
    val shouldClearPresentation: Boolean
        get() = isNavRouteShareStopped ||
            notificationState == CrossAppNotificationState.CLEARED ||
            readAtEpochMs != null ||
            acknowledgedAtEpochMs != null ||
            resolvedAtEpochMs != null ||
            consumedAtEpochMs != null ||
            isExpired ||
            CrossAppSosPresentation.lifecycle(this) in setOf(CrossAppSosLifecycle.RESOLVED, CrossAppSosLifecycle.CANCELLED)

    companion object {
        const val COMMS_DIRECT_MESSAGE_TYPE = "direct_message"
        const val COMMS_GROUP_MESSAGE_TYPE = "group_message"
    }
}
