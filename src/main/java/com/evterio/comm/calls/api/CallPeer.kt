/*
 * The other party of a call: user id and display name are required, while device id and avatar
 * reference are optional.
 */
package com.evterio.comm.calls.api

data class CallPeer(
    val userId: String,
    val deviceId: String? = null,
    val displayName: String,
    val avatarRef: String? = null,
)
