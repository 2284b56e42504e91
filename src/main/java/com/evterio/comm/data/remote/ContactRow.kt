/*
 * Serializable row mapping snake_case JSON keys for an owner-to-contact trust link; missing
 * createdAt decodes as null and missing ownerUserId as an empty string.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ContactRow(
    @SerialName("owner_user_id") val ownerUserId: String = "",
    @SerialName("contact_user_id") val contactUserId: String,
    @SerialName("trust_status") val trustStatus: String,
    @SerialName("created_at") val createdAt: String? = null,
)
