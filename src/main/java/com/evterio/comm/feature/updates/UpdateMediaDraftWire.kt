/*
 * A serializable record that links an update ID to its stored media path and MIME type.
 */
package com.evterio.comm.feature.updates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName gives each property its snake_case JSON key.
 */
@Serializable
internal data class UpdateMediaDraftWire(
    @SerialName("update_id") val updateId: String,
    @SerialName("media_path") val mediaPath: String,
    @SerialName("media_mime_type") val mediaMimeType: String,
)
