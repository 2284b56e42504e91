/*
 * Lifecycle phases of the video sidecar; stall detection applies only during NEGOTIATING.
 */
package com.evterio.comm.video

enum class VideoSidecarPhase {
    IDLE,
    WAITING_FOR_VOICE_BINDING,
    OUTGOING_INVITE,
    INCOMING_INVITE,
    NEGOTIATING,
    ACTIVE,
    VIDEO_ENDED,
    FAILED,
}
