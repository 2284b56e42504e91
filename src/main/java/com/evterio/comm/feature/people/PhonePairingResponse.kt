/*
 * Pairing reply whose fields all have defaults, so a reply missing any key still decodes.
 */
package com.evterio.comm.feature.people

import kotlinx.serialization.Serializable

@Serializable
internal data class PhonePairingResponse(
    val success: Boolean = false,
    val status: String = "",
    val message: String? = null,
)
