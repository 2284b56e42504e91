/*
 * Decodes one my_app_entitlements_v1 row; tier defaults to "free" when absent.
 */
package com.evterio.comm.feature.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MyAppEntitlementRow(
    @SerialName("app_key") val appKey: String,
    val tier: String = "free",
)
