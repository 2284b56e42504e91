/*
 * Serializable row mapping snake_case JSON keys for one owner's trust status of a device;
 * updatedAt defaults to null when absent.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ContactDeviceTrustRow(
    @SerialName("owner_user_id") val ownerUserId: String,
    @SerialName("device_id") val deviceId: String,
    val status: String,
    @SerialName("updated_at") val updatedAt: String? = null,
)
