package com.evterio.comm.feature.chat.voice

import java.io.File

/**
 * Composer-side voice recording. Notice carries a short message that the control shows and then
 * consumes; Ready is a stopped draft that is kept until it is sent or deleted.
 */
sealed interface VoiceRecordingState {
    data object Idle : VoiceRecordingState

    data class Notice(val message: String) : VoiceRecordingState

    /**
     * durationMs counts recorded time only, without pauses. levels holds the recent meter values,
     * 0..1, oldest first.
     */
    data class Recording(
        val durationMs: Long,
        val locked: Boolean,
        val paused: Boolean,
        val level: Float,
        val levels: List<Float>,
        val hint: String? = null,
    ) : VoiceRecordingState

    /**
     * enhanced says whether recordings use the platform's voice processing; isPreviewPlaying is
     * true while the draft plays back in the composer.
     */
    data class Ready(
        val file: File,
        val durationMs: Long,
        val notice: String? = null,
        val enhanced: Boolean = false,
        val isPreviewPlaying: Boolean = false,
    ) : VoiceRecordingState

    /** The draft is being handed to the attachment queue; nothing can cancel it meanwhile. */
    data class Sending(val durationMs: Long, val queued: Boolean = false) : VoiceRecordingState
}

/**
 * Playback of a received or sent voice attachment. One state serves every bubble, so each variant
 * except Idle names the attachment it belongs to.
 */
sealed interface VoicePlaybackState {
    data object Idle : VoicePlaybackState

    data class Loading(val attachmentId: String) : VoicePlaybackState

    data class Ready(
        val attachmentId: String,
        val positionMs: Long,
        val durationMs: Long,
        val playing: Boolean,
        val speed: Float,
    ) : VoicePlaybackState

    data class Error(val attachmentId: String, val message: String) : VoicePlaybackState
}
