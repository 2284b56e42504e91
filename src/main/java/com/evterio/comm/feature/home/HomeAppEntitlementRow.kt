/*
 * Decodes a row whose app_key field becomes appKey, with tier defaulting to free when absent.
 */
package com.evterio.comm.feature.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class HomeAppEntitlementRow(
    @SerialName("app_key") val appKey: String,
    val tier: String = "free",
)
