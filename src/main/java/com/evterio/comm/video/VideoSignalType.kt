package com.evterio.comm.video

import kotlinx.serialization.Serializable

/**
 * Video call signaling message types
 */
@Serializable
enum class VideoSignalType {
    /**
     * Serialized by name, so renaming a constant breaks messages exchanged with peers.
     */
    VIDEO_INVITE,       // Call initiation
    VIDEO_ACCEPT,       // Accept incoming call
    VIDEO_REJECT,       // Decline incoming call
    VIDEO_OFFER,
    VIDEO_ANSWER,
    VIDEO_ICE,
    VIDEO_CAMERA_STATE, // Camera state of the peer
    VIDEO_END           // End/cancel call
}
