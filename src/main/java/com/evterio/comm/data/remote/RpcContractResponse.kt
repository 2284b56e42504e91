/*
 * Describes one flat reply body that kotlinx.serialization decodes, with every field optional.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a reply that omits a key still decodes, leaving success false
 * and the other fields null; SerialName maps the snake_case keys.
 */
@Serializable
data class RpcContractResponse(
    val success: Boolean = false,
    val id: String? = null,
    val status: String? = null,
    val message: String? = null,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("conversation_id") val conversationId: String? = null,
    @SerialName("contact_user_id") val contactUserId: String? = null,
    val code: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("burn_at") val burnAt: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    val callsign: String? = null
)
