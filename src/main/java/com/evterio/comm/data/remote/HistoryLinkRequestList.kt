/*
 * Serializable wrapper pairing a success flag with a list of request snapshots; an absent list
 * decodes as empty.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class HistoryLinkRequestList(
    val success: Boolean = false,
    val requests: List<HistoryLinkRequestSnapshot> = emptyList()
)
