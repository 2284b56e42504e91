/*
 * Decodes a pairing reply with kotlinx.serialization, mapping snake_case keys to camelCase
 * properties; every field has a default, so absent keys decode to false, an empty string or null.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PairingFromGroupResponse(
    val success: Boolean = false,
    val status: String = "",
    @SerialName("target_user_id")
    val targetUserId: String? = null,
    @SerialName("display_name")
    val displayName: String? = null,
    val callsign: String? = null,
    @SerialName("request_id")
    val requestId: String? = null,
    val message: String? = null,
)
