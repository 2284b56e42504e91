/*
 * Audio cues the feedback policy can ask its caller to play.
 */
package com.evterio.comm.feature.call.feedback

enum class CallFeedbackCue { MUTE, UNMUTE, CONNECTION_LOST, CONNECTION_RESTORED, REMOTE_HANGUP, TERMINAL_FAILURE }
