/*
 * Models a serialized remote response carrying request status, target device details and work
 * items.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are absent.
 */
@Serializable
internal data class HistoryLinkWork(
    val success: Boolean = false,
    @SerialName("request_id") val requestId: String = "",
    val status: String = "",
    @SerialName("target_device_id") val targetDeviceId: String = "",
    @SerialName("target_public_key") val targetPublicKey: String = "",
    val items: List<HistoryLinkWorkItem> = emptyList()
)
