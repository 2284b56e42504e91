/*
 * Commands the feedback policy returns for its caller to carry out on ringback and transient
 * audio.
 */
package com.evterio.comm.feature.call.feedback

sealed interface CallFeedbackAction {
    data class StartRingback(val callId: String) : CallFeedbackAction
    data class StopRingback(val callId: String?) : CallFeedbackAction
    data object ResetTransientAudio : CallFeedbackAction
    data class Play(val cue: CallFeedbackCue) : CallFeedbackAction
}
