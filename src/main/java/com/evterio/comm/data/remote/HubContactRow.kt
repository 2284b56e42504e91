package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry of the caller's hub contact list. The comms flags are null when the server does not
 * send them, so the textual trust status alone decides.
 */
@Serializable
data class HubContactRow(
    @SerialName("contact_user_id") val contactUserId: String,
    val callsign: String = "",
    @SerialName("display_name") val displayName: String = "",
    @SerialName("trust_status") val trustStatus: String = "",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("comms_trusted") val commsTrusted: Boolean? = null,
    @SerialName("comms_available") val commsAvailable: Boolean? = null,
    @SerialName("is_favorite") val isFavorite: Boolean = false,
    @SerialName("is_ice") val isIce: Boolean = false,
    val nickname: String? = null,
    @SerialName("inrange_id") val inRangeId: String? = null,
)
