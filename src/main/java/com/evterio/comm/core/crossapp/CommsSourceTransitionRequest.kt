/*
 * Immutable value holding one transition request; data-class equality compares all six fields.
 */
package com.evterio.comm.core.crossapp

data class CommsSourceTransitionRequest(
    val requestKey: String,
    val eventId: String,
    val transition: String,
    val sourceMessageId: String,
    val conversationId: String,
    val requestedCanonicalRevision: Long,
)
