/*
 * Carries an event's recipient transition, its route and its canonical revision.
 */
package com.evterio.comm.core.crossapp

data class CrossAppTransitionIntent(
    val eventId: String,
    val transition: CrossAppRecipientTransition,
    val route: CrossAppTransitionRoute,
    val canonicalRevision: Long,
)
