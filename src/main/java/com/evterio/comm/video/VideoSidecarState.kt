/*
 * Immutable snapshot of one video call's progress: its phase, call identifiers, camera, track and
 * connection flags, last progress time and an error message. The defaults describe an idle state
 * with no call.
 */
package com.evterio.comm.video

data class VideoSidecarState(
    val phase: VideoSidecarPhase = VideoSidecarPhase.IDLE,
    val callId: String? = null,
    val sessionId: String? = null,
    val peerUserId: String? = null,
    val peerName: String = "AnonIncog contact",
    val incoming: Boolean = false,
    val explicitVideoAnswer: Boolean = false,
    val cameraEnabled: Boolean = false,
    val remoteCameraEnabled: Boolean = false,
    val localVideoReady: Boolean = false,
    val remoteTrackAvailable: Boolean = false,
    val remoteVideoReady: Boolean = false,
    val sdpComplete: Boolean = false,
    val peerConnected: Boolean = false,
    val lastProgressAtEpochMs: Long = 0L,
    val error: String? = null,
)
