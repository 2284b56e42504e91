/*
 * Turns a stream of call snapshots into audio feedback actions by comparing each snapshot with the
 * previous one. Per-call fields record the active call, which call has ringback running, and which
 * call has already had its remote-hangup or failure cue, so those cues play at most once per call
 * ID. onAuthoritativeRemoteRinging starts ringback only when the last snapshot shows an outgoing
 * call ringing. onSnapshot stops ringback once the phase leaves OUTGOING_RINGING, the call ID
 * changes or the phase is IDLE.
 */
package com.evterio.comm.feature.call.feedback

import com.evterio.comm.calls.api.CallDirection
import com.evterio.comm.calls.state.CallFailureReason
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.calls.state.CallSnapshot

class CallFeedbackPolicy {
    private var previous = CallSnapshot()
    private var activeCallId: String? = null; private var ringbackCallId: String? = null
    private var remoteHangupPlayedFor: String? = null; private var failurePlayedFor: String? = null

    fun onSnapshot(current: CallSnapshot): List<CallFeedbackAction> {
        val out = mutableListOf<CallFeedbackAction>()
        val callId = current.callId; val old = previous
        // A new non-null call ID resets audio, stops the old call's ringback and clears the
        // once-only markers. A null ID resets nothing.
        if (callId != null && callId != activeCallId) {
            out += CallFeedbackAction.ResetTransientAudio; ringbackCallId?.let { out += CallFeedbackAction.StopRingback(it) }
            activeCallId = callId; ringbackCallId = null; remoteHangupPlayedFor = null; failurePlayedFor = null
        }
        // This is false on a call's first snapshot, so transition cues need two snapshots with the
        // same ID.
        val sameCall = callId != null && old.callId == callId
        if (callId != null && ringbackCallId == callId && current.phase != CallPhase.OUTGOING_RINGING) { out += CallFeedbackAction.StopRingback(callId); ringbackCallId = null }
        if (sameCall && old.muted != current.muted && current.phase in LIVE_PHASES) out += CallFeedbackAction.Play(if (current.muted) CallFeedbackCue.MUTE else CallFeedbackCue.UNMUTE)
        if (sameCall && old.phase == CallPhase.CONNECTED && current.phase == CallPhase.RECONNECTING) out += CallFeedbackAction.Play(CallFeedbackCue.CONNECTION_LOST)
        if (sameCall && old.phase == CallPhase.RECONNECTING && current.phase == CallPhase.CONNECTED) out += CallFeedbackAction.Play(CallFeedbackCue.CONNECTION_RESTORED)
        if (sameCall && old.phase != CallPhase.ENDING && current.phase == CallPhase.ENDING) out += CallFeedbackAction.ResetTransientAudio
        // Plays only if the call had connected. The marker stops repeated ENDING snapshots from
        // replaying the cue.
        if (callId != null && current.phase == CallPhase.ENDING && current.failureReason == CallFailureReason.REMOTE_ENDED && current.connectedAtEpochMs != null && remoteHangupPlayedFor != callId) { remoteHangupPlayedFor = callId; out += CallFeedbackAction.Play(CallFeedbackCue.REMOTE_HANGUP) }
        // FAILED with LOCAL_ENDED or REMOTE_ENDED plays nothing, while any other reason resets
        // audio and plays the failure cue once.
        if (callId != null && current.phase == CallPhase.FAILED && current.failureReason !in NON_FAILURE_TERMINAL_REASONS && failurePlayedFor != callId) { out += CallFeedbackAction.ResetTransientAudio; failurePlayedFor = callId; out += CallFeedbackAction.Play(CallFeedbackCue.TERMINAL_FAILURE) }
        // IDLE clears all tracking, so a later snapshot with the same ID is treated as a new call.
        if (current.phase == CallPhase.IDLE) { ringbackCallId?.let { out += CallFeedbackAction.StopRingback(it) }; activeCallId = null; ringbackCallId = null; remoteHangupPlayedFor = null; failurePlayedFor = null }
        previous = current
        return out
    }

    fun onAuthoritativeRemoteRinging(callId: String): List<CallFeedbackAction> {
        val old = previous
        if (old.callId == callId && old.direction == CallDirection.OUTGOING && old.phase == CallPhase.OUTGOING_RINGING && ringbackCallId != callId) { ringbackCallId = callId; return listOf(CallFeedbackAction.StartRingback(callId)) }
        return emptyList()
    }

    private companion object { val LIVE_PHASES = setOf(CallPhase.CONNECTING, CallPhase.CONNECTED, CallPhase.RECONNECTING); val NON_FAILURE_TERMINAL_REASONS = setOf(CallFailureReason.LOCAL_ENDED, CallFailureReason.REMOTE_ENDED) }
}
