/*
 * Serializable row mapping key phone_e164 to a nullable phone string, plus a discoverable flag
 * that defaults to false.
 */
package com.evterio.comm.feature.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PhoneDiscoveryRow(
    @SerialName("phone_e164") val phoneE164: String? = null,
    val discoverable: Boolean = false
)
