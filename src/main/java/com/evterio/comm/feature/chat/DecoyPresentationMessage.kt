/*
 * Holds one message's text, direction, time and optional source event id.
 */
package com.evterio.comm.feature.chat

internal data class DecoyPresentationMessage(
    val stableKey: String,
    val body: String,
    val outgoing: Boolean,
    val timestamp: Long,
    val sourceEventId: String? = null,
)
