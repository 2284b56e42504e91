package com.evterio.comm.feature.communities

/**
 * Shared by the detail screen files; action takes no arguments, so needed values are captured.
 */
internal data class CommunityConfirm(
    val title: String,
    val message: String,
    val confirm: String,
    val action: () -> Unit,
)
