/*
 * Wraps a session description string in a serializable payload with one required field.
 */
package com.evterio.comm.calls.signaling

import kotlinx.serialization.Serializable

@Serializable
data class SdpSignalPayload(
    val sdp: String,
)
