/*
 * Serializable parameters for creating a pairing, encoded as snake_case target_user_id and
 * requester_device_id fields.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairingCreateParams(
    @SerialName("target_user_id") val targetUserId: String,
    @SerialName("requester_device_id") val requesterDeviceId: String,
)
