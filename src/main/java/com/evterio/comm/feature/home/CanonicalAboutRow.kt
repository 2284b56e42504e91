package com.evterio.comm.feature.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A profile's About text row, keyed by `user_id`. */
@Serializable
internal data class CanonicalAboutRow(
    @SerialName("user_id") val userId: String? = null,
    @SerialName("contact_user_id") val contactUserId: String? = null,
    val about: String = "",
    @SerialName("updated_at") val updatedAt: String? = null,
)
