package com.evterio.comm.video

/**
 * Ties a video session to one voice call: its call and session ids, this device and the peer.
 * A null peerDeviceId means the peer's answering device is not known yet, so any device of the
 * peer user matches.
 */
data class VideoSessionBinding(
    val callId: String,
    val sessionId: String,
    val localUserId: String,
    val localDeviceId: String,
    val peerUserId: String,
    val peerDeviceId: String?,
)
