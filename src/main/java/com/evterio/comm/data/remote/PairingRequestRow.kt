/*
 * Models one pairing request row, mapping snake_case columns to properties for
 * kotlinx.serialization.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any column is absent.
 */
@Serializable
data class PairingRequestRow(
    val id: String,
    @SerialName("requester_user_id") val requesterUserId: String,
    @SerialName("target_user_id") val targetUserId: String,
    @SerialName("requester_device_id") val requesterDeviceId: String,
    val status: String,
    @SerialName("created_at") val createdAt: String,
)
