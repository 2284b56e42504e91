/*
 * Serializable person profile whose first three fields map to snake_case JSON keys, while callsign
 * keeps its name and may be omitted.
 */
package com.evterio.comm.feature.people

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiscoverablePhoneProfile(
    @SerialName("user_id") val userId: String,
    @SerialName("phone_e164") val phoneE164: String,
    @SerialName("display_name") val displayName: String,
    val callsign: String = "",
)
