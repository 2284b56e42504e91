package com.evterio.comm.core.runtime

/**
 * File-private, so only code in this file can create or read these blocks.
 */
private data class RuntimeBlock(
    val type: String,
    val title: String,
    val body: String,
    val label: String,
    val route: String
)
