/*
 * Models one profile row for kotlinx.serialization.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required: absent text columns decode as empty strings, and an absent updated_at
 * decodes as null.
 */
@Serializable
data class ProfileRow(
    val id: String,
    val callsign: String = "",
    @SerialName("display_name") val displayName: String = "",
    @SerialName("updated_at") val updatedAt: String? = null,
)
