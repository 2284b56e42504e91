package com.evterio.comm.core.sync

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A row of comms_user_sync_preferences as read back. scope is "chat:<id>" or "read:<id>"; the
 * payload stays raw JSON so each field can be checked on its own when applied.
 */
@Serializable
internal data class MultiDevicePreferenceRow(
    val scope: String,
    val payload: JsonObject,
)
