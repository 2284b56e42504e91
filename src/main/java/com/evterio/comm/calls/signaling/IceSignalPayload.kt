/*
 * Holds one ICE candidate for serialization; only sdpMid may be omitted, and it then defaults to
 * null.
 */
package com.evterio.comm.calls.signaling

import kotlinx.serialization.Serializable

@Serializable
data class IceSignalPayload(
    val sdpMid: String? = null,
    val sdpMLineIndex: Int,
    val candidate: String,
)
