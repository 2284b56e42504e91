/*
 * Serializable reply model holding a success flag, a request id, a status string and three
 * separate counts.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes using those defaults
 * instead of failing.
 */
@Serializable
data class HistoryLinkCompletion(
    val success: Boolean = false,
    @SerialName("request_id") val requestId: String = "",
    val status: String = "",
    @SerialName("remaining_count") val remainingCount: Int = 0,
    @SerialName("unavailable_count") val unavailableCount: Int = 0,
    @SerialName("rewrapped_count") val rewrappedCount: Int = 0
)
