package com.evterio.comm.video

/**
 * A camera toggle changes only the video side; the voice call is never touched by it.
 */
enum class VideoCameraAction {
    VIDEO_ONLY_ENABLE,
    VIDEO_ONLY_DISABLE,
}
