/*
 * Pairs an event id with a direction flag; data-class equality compares both fields.
 */
package com.evterio.comm.feature.chat

internal data class DecoyEventKey(
    val opaqueEventId: String,
    val outgoing: Boolean,
)
