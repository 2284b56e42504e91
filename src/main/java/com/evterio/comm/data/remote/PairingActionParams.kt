/*
 * Serializable parameters carrying a single pairing request id, encoded as request_id.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairingActionParams(
    @SerialName("request_id") val requestId: String,
)
