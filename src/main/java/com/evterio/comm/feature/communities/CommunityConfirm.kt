package com.evterio.comm.feature.communities

/**
 * Private to this file; action takes no arguments, so needed values are captured.
 */
private data class CommunityConfirm(
    val title: String,
    val message: String,
    val confirm: String,
    val action: () -> Unit,
)
