/*
 * Serializable payload naming the device that answered the call.
 */
package com.evterio.comm.calls.signaling

import kotlinx.serialization.Serializable

@Serializable
data class CallTakenPayload(
    val answeringDeviceId: String,
)
