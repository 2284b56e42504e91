package com.evterio.comm.feature.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row of my_app_entitlements_v1; a missing tier stays null, which is never premium.
 */
@Serializable
internal data class LocationEntitlementRow(
    @SerialName("app_key") val appKey: String,
    val tier: String? = null,
)
