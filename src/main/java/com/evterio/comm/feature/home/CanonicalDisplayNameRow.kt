package com.evterio.comm.feature.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A display-name row: user_id → (callsign, display_name). */
@Serializable
internal data class CanonicalDisplayNameRow(
    @SerialName("user_id") val userId: String,
    val callsign: String = "",
    @SerialName("display_name") val displayName: String,
    @SerialName("updated_at") val updatedAt: String? = null,
)
