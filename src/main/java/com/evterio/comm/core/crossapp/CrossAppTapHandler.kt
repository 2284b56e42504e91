/*
 * Looks up a stored cross-app event by id, then either opens it through the nav router or derives
 * its OPENED transition intent; unknown ids give InvalidEvent or null.
 */
package com.evterio.comm.core.crossapp

/**
 * Presentation/router adapter for the locally projected row.
 */
internal class CrossAppTapHandler(
    private val store: CrossAppEventStore,
    private val navRouter: NavCrossAppRouter,
) {
    fun openNavEvent(eventId: String, atEpochMs: Long): NavOpenResult {
        val event = store.get(eventId) ?: return NavOpenResult.InvalidEvent("Unknown cross-app event")
        return navRouter.open(event)
    }

    fun openedTransitionIntent(eventId: String): CrossAppTransitionIntent? =
        store.get(eventId)?.let { CrossAppEventLifecycle.transitionIntent(it, CrossAppRecipientTransition.OPENED) }
}
