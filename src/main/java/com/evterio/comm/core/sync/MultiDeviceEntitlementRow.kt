package com.evterio.comm.core.sync

import kotlinx.serialization.Serializable

/**
 * A row of comms_multi_device_entitlements. Only the flag is read; a row without it decodes as not
 * entitled.
 */
@Serializable
internal data class MultiDeviceEntitlementRow(
    val enabled: Boolean = false,
)
