/*
 * Holds one group join request decoded with kotlinx.serialization, mapping snake_case JSON keys
 * onto Kotlin properties.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only requestId and userId must be present; a missing displayName takes the fixed label, and a
 * missing callsign or createdAt becomes null.
 */
@Serializable
data class GroupJoinRequestSnapshot(
    @SerialName("request_id") val requestId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String = "Unnamed contact",
    val callsign: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
