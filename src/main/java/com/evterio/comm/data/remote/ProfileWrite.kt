/*
 * Serializable record of id, callsign and display name; only displayName is renamed, to
 * display_name.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ProfileWrite(
    val id: String,
    val callsign: String,
    @SerialName("display_name") val displayName: String,
)
