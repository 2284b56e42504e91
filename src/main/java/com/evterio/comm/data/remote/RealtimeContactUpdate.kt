/*
 * Serializable realtime payload where update_id maps to id, and a missing author_display_name or
 * own falls back to an empty string or false.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RealtimeContactUpdate(
    @SerialName("update_id") val id: String,
    @SerialName("author_display_name") val authorDisplayName: String = "",
    val own: Boolean = false,
)
