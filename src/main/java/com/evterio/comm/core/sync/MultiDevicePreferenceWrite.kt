package com.evterio.comm.core.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The row upserted into comms_user_sync_preferences on (user_id, scope), so each scope holds one
 * payload per user.
 */
@Serializable
internal data class MultiDevicePreferenceWrite(
    @SerialName("user_id") val userId: String,
    val scope: String,
    val payload: JsonObject,
)
