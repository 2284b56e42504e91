package com.evterio.comm.feature.channels

/**
 * Pairs confirmation texts with its action, for the member confirmation dialog.
 */
internal data class PendingMemberAction(
    val title: String,
    val message: String,
    val confirm: String,
    val action: () -> Unit,
)
