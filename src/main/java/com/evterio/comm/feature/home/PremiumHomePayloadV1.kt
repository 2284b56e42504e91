/*
 * Serializable home-card payload; every field has a default, so missing keys still decode.
 */
package com.evterio.comm.feature.home

import kotlinx.serialization.Serializable

@Serializable
data class PremiumHomePayloadV1(
    val schema: Int = 1,
    val title: String = "",
    val summary: String = "",
    val detail: String = "",
    val actionLabel: String = "OPEN",
)
