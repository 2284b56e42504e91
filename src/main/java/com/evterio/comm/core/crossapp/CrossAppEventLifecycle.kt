/*
 * Holds stateless rules for cross-app events: how an incoming copy merges with a stored one, how
 * recipient actions change an event, and when it may be relayed. mergeResult compares revisions
 * first and then combines the two copies field by field. It reports a disposition that
 * CrossAppEventStore uses to decide whether to write. dismissNotification and
 * applyPresentationTransition change local recipient state and raise stateRevision.
 * transitionIntent only names the owning system's route and changes nothing. canRelayTo and relay
 * together keep a relay from pointing back at the original source or at an app already in the
 * history.
 */
package com.evterio.comm.core.crossapp

import kotlin.math.max

/** Pure merge, recipient transition, relay, and dismissal rules for cross-app events. */
object CrossAppEventLifecycle {
    /**
     * Merges a canonical problem event with local recipient state.
     *
     * An incoming event with an older event, canonical or state revision is
     * stale and leaves the existing event as it is. Otherwise the incoming
     * event is adopted while local open/read/dismiss/resolve timestamps keep
     * their earliest value.
     */
    fun mergeResult(
        existing: CrossAppEvent?,
        incoming: CrossAppEvent,
    ): CrossAppMergeResult {
        // A first sighting is inserted as given, with no revision checks.
        if (existing == null) return CrossAppMergeResult(incoming, CrossAppMergeDisposition.INSERTED)

        // Identity fields must match or require throws IllegalArgumentException, so callers must
        // pair events by eventId before merging; a copy with a different source or creation time
        // is rejected, not merged.
        require(existing.eventId == incoming.eventId)
        require(existing.originalSourceApp == incoming.originalSourceApp)
        require(existing.sourceApp == incoming.sourceApp)
        require(existing.createdAtEpochMs == incoming.createdAtEpochMs)

        // A delayed projection from an older canonical state or event is not
        // allowed to resurrect a card that newer state already settled.
        if (
            incoming.eventRevision < existing.eventRevision ||
            incoming.canonicalRevision < existing.lastReconciledCanonicalRevision ||
            incoming.stateRevision < existing.stateRevision
        ) {
            // Any one older revision makes the copy stale, even if the others are newer. For
            // example, existing stateRevision 5 against incoming 4 is STALE. Incoming
            // canonicalRevision is checked against the last reconciled revision, not the stored
            // canonicalRevision.
            return CrossAppMergeResult(existing, CrossAppMergeDisposition.STALE)
        }

        // The preview is only kept when the incoming event allows it.
        val reconciled = incoming.copy(
            eventRevision = max(existing.eventRevision, incoming.eventRevision),
            canonicalRevision = max(existing.canonicalRevision, incoming.canonicalRevision),
            stateRevision = max(existing.stateRevision, incoming.stateRevision),
            lastReconciledCanonicalRevision = max(
                existing.lastReconciledCanonicalRevision,
                max(incoming.lastReconciledCanonicalRevision, incoming.canonicalRevision),
            ),
            notificationState = projectionNotificationState(existing, incoming),
            readAtEpochMs = earliest(existing.readAtEpochMs, incoming.readAtEpochMs),
            openedAtEpochMs = earliest(existing.openedAtEpochMs, incoming.openedAtEpochMs),
            dismissedAtEpochMs = earliest(existing.dismissedAtEpochMs, incoming.dismissedAtEpochMs),
            acknowledgedAtEpochMs = earliest(
                existing.acknowledgedAtEpochMs,
                incoming.acknowledgedAtEpochMs,
            ),
            resolvedAtEpochMs = earliest(existing.resolvedAtEpochMs, incoming.resolvedAtEpochMs),
            consumedAtEpochMs = earliest(existing.consumedAtEpochMs, incoming.consumedAtEpochMs),
            relayHistory = (existing.relayHistory + incoming.relayHistory).distinct(),
            provenance = (existing.provenance + incoming.provenance),
            safePreview = if (incoming.previewAllowed) incoming.safePreview else null,
        )

        // Equality covers every field, so only a merge that reproduces the stored event exactly is
        // UNCHANGED, and only then does the store skip the write.
        val disposition =
            if (reconciled == existing) CrossAppMergeDisposition.UNCHANGED
            else CrossAppMergeDisposition.UPDATED
        return CrossAppMergeResult(reconciled, disposition)
    }

    /**
     * Same merge without the disposition, for callers that only need the resulting event.
     */
    fun merge(existing: CrossAppEvent?, incoming: CrossAppEvent): CrossAppEvent =
        mergeResult(existing, incoming).event

    /**
     * Repeated dismissal is idempotent for revision and timestamp. From stateRevision 2 with no
     * dismissal, the first call gives 3 and a second call keeps 3 and the first timestamp. Only
     * notificationState is recomputed.
     */
    fun dismissNotification(event: CrossAppEvent, atEpochMs: Long): CrossAppEvent =
        event.copy(
            stateRevision = event.stateRevision + if (event.dismissedAtEpochMs == null) 1 else 0,
            notificationState = if (event.shouldClearPresentation) {
                CrossAppNotificationState.CLEARED
            } else {
                CrossAppNotificationState.DISMISSED
            },
            dismissedAtEpochMs = event.dismissedAtEpochMs ?: atEpochMs,
        )

    /**
     * Maps a recipient intent to the route of the system that owns the event.
     * Presentation dismissal goes through [dismissNotification] instead.
     */
    fun transitionIntent(
        event: CrossAppEvent,
        transition: CrossAppRecipientTransition,
    ): CrossAppTransitionIntent {
        // Throws IllegalArgumentException for DISMISSED, keeping presentation dismissal separate
        // from routed recipient actions.
        require(transition != CrossAppRecipientTransition.DISMISSED) {
            "Use dismissNotification for presentation dismissal"
        }
        // The route depends only on canonicalOwner, whatever the transition. The intent also
        // carries the event's current canonicalRevision.
        val route =
            when (event.canonicalOwner) {
                CrossAppCanonicalOwner.NAV_TEAM_EVENT -> CrossAppTransitionRoute.NAV_SOURCE_REQUIRED
                CrossAppCanonicalOwner.COMMS_MESSAGE -> CrossAppTransitionRoute.COMMS_SOURCE_REQUIRED
                CrossAppCanonicalOwner.SISTER_APP_SOS -> CrossAppTransitionRoute.SISTER_SOURCE_REQUIRED
                CrossAppCanonicalOwner.CROSS_APP_PRESENTATION -> CrossAppTransitionRoute.PRESENTATION_ONLY
            }
        return CrossAppTransitionIntent(
            eventId = event.eventId,
            transition = transition,
            route = route,
            canonicalRevision = event.canonicalRevision,
        )
    }

    /**
     * Only presentation-owned events may change locally. Every call raises stateRevision by one,
     * even if it repeats, and sets CLEARED. OPENED, READ and CLEAR_FOR_ME stamp both opened and
     * read. ACKNOWLEDGED stamps acknowledged, and CLEAR_FOR_ME also stamps consumed.
     * resolvedAtEpochMs is never touched here.
     */
    fun applyPresentationTransition(
        event: CrossAppEvent,
        transition: CrossAppRecipientTransition,
        atEpochMs: Long,
    ): CrossAppEvent {
        require(event.canonicalOwner == CrossAppCanonicalOwner.CROSS_APP_PRESENTATION)
        require(transition != CrossAppRecipientTransition.DISMISSED)

        return event.copy(
            stateRevision = event.stateRevision + 1,
            notificationState = CrossAppNotificationState.CLEARED,
            openedAtEpochMs =
                if (transition in setOf(
                        CrossAppRecipientTransition.OPENED,
                        CrossAppRecipientTransition.READ,
                        CrossAppRecipientTransition.CLEAR_FOR_ME,
                    )
                ) {
                    // The elvis operator keeps an existing timestamp, so a repeated action never
                    // moves a stamp later.
                    event.openedAtEpochMs ?: atEpochMs
                } else {
                    event.openedAtEpochMs
                },
            readAtEpochMs =
                if (transition in setOf(
                        CrossAppRecipientTransition.OPENED,
                        CrossAppRecipientTransition.READ,
                        CrossAppRecipientTransition.CLEAR_FOR_ME,
                    )
                ) {
                    event.readAtEpochMs ?: atEpochMs
                } else {
                    event.readAtEpochMs
                },
            acknowledgedAtEpochMs =
                if (transition == CrossAppRecipientTransition.ACKNOWLEDGED) {
                    event.acknowledgedAtEpochMs ?: atEpochMs
                } else {
                    event.acknowledgedAtEpochMs
                },
            consumedAtEpochMs =
                if (transition == CrossAppRecipientTransition.CLEAR_FOR_ME) {
                    event.consumedAtEpochMs ?: atEpochMs
                } else {
                    event.consumedAtEpochMs
                },
        )
    }

    /**
     * A target is refused if it is blank, is the original source, or already appears in
     * relayHistory. With original "a" and history ["b"], "c" passes but "a" and "b" do not.
     */
    fun canRelayTo(event: CrossAppEvent, targetApp: String): Boolean =
        targetApp.isNotBlank() &&
            targetApp != event.originalSourceApp &&
            targetApp !in event.relayHistory

    /** Relay is loop-safe: it never targets the original source or an app already in the relay history. */
    fun relay(
        event: CrossAppEvent,
        relayingApp: String,
        targetApp: String,
    ): CrossAppEvent {
        // Throws IllegalArgumentException when canRelayTo is false.
        require(canRelayTo(event, targetApp))
        // History records the relaying app, not the target, and sourceApp becomes the relaying app.
        return event.copy(
            sourceApp = relayingApp,
            relayHistory = (event.relayHistory + relayingApp).distinct(),
        )
    }

    /**
     * Returns null only when both are null. earliest(null, 7) is 7 and earliest(9, 7) is 7.
     */
    private fun earliest(a: Long?, b: Long?): Long? = listOfNotNull(a, b).minOrNull()

    /**
     * Precedence runs from first to last branch: a consumed, resolved or clearing stored event
     * stays CLEARED, then an incoming clear wins, then DISMISSED beats SHOWN and SHOWN beats
     * PENDING. A stored DISMISSED merged with an incoming SHOWN stays DISMISSED.
     */
    private fun projectionNotificationState(
        existing: CrossAppEvent,
        incoming: CrossAppEvent,
    ): CrossAppNotificationState =
        when {
            existing.isConsumed || existing.isResolved ||
                existing.shouldClearPresentation -> CrossAppNotificationState.CLEARED
            incoming.shouldClearPresentation -> CrossAppNotificationState.CLEARED
            CrossAppNotificationState.DISMISSED in
                setOf(existing.notificationState, incoming.notificationState) ->
                CrossAppNotificationState.DISMISSED
            CrossAppNotificationState.SHOWN in
                setOf(existing.notificationState, incoming.notificationState) ->
                CrossAppNotificationState.SHOWN
            else -> CrossAppNotificationState.PENDING
        }
}
