/*
 * Private record of a message body, outgoing flag and timestamp.
 */
package com.evterio.comm.feature.chat

private data class PresentationMessage(
    val body: String,
    val outgoing: Boolean,
    val timestamp: Long,
)
