/*
 * Decodes a comms_multi_device_entitlements row for refreshAccount; absent fields decode as false.
 */
package com.evterio.comm.feature.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MultiDeviceEntitlementRow(
    val enabled: Boolean = false,
    @SerialName("sync_wallpaper") val syncWallpaper: Boolean = false,
)
