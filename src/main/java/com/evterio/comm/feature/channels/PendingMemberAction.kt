package com.evterio.comm.feature.channels

/**
 * Pairs confirmation texts with its action; private, so usable only in this file.
 */
private data class PendingMemberAction(
    val title: String,
    val message: String,
    val confirm: String,
    val action: () -> Unit,
)
