package com.evterio.comm.core.runtime

/**
 * Internal, so RuntimeSlot (a sibling file) can create and read these blocks.
 */
internal data class RuntimeBlock(
    val type: String,
    val title: String,
    val body: String,
    val label: String,
    val route: String
)
