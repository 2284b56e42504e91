/*
 * Holds one history link request decoded by kotlinx.serialization from snake_case JSON keys,
 * keeping timestamps as unparsed strings.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the first four properties lack defaults, so decoding fails when any of those keys is
 * absent, while missing later keys fall back to the values shown.
 */
@Serializable
data class HistoryLinkRequestSnapshot(
    @SerialName("request_id") val requestId: String,
    @SerialName("status") val status: String,
    @SerialName("verification_code") val verificationCode: String,
    @SerialName("target_device_id") val targetDeviceId: String,
    @SerialName("target_device_name") val targetDeviceName: String = "Web device",
    @SerialName("target_fingerprint") val targetFingerprint: String = "",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("rewrapped_count") val rewrappedCount: Int = 0
)
