/*
 * Serializable body holding only a display name, encoded under the key display_name.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ProfileUpdate(
    @SerialName("display_name") val displayName: String,
)
