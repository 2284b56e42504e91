/*
 * Stateless predicates decide whether a video sidecar may bind to, run alongside or be torn down
 * with an authoritative voice call. TERMINAL_VOICE_PHASES backs both the binding check and
 * disposal, so any phase that ends a binding also triggers disposal. Callers supply snapshots,
 * flags and timestamps.
 */
package com.evterio.comm.video

import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.calls.state.CallSnapshot

object VideoSessionPolicy {
    private val TERMINAL_VOICE_PHASES = setOf(
        CallPhase.IDLE,
        CallPhase.ENDING,
        CallPhase.ENDED,
        CallPhase.FAILED,
    )

    /**
     * True only when call id, session id and peer user id all match and the voice phase is not
     * terminal; a null peer matches only a null peerUserId.
     */
    fun exactVoiceBinding(snapshot: CallSnapshot, binding: VideoSessionBinding): Boolean {
        return snapshot.callId == binding.callId &&
            snapshot.sessionId == binding.sessionId &&
            snapshot.peer?.userId == binding.peerUserId &&
            snapshot.phase !in TERMINAL_VOICE_PHASES
    }

    fun cameraAction(enabled: Boolean): VideoCameraAction =
        if (enabled) VideoCameraAction.VIDEO_ONLY_ENABLE else VideoCameraAction.VIDEO_ONLY_DISABLE

    /**
     * A lastProgress of zero or less means no progress yet, so never stalled; e.g. now 10000, last
     * 4000, timeout 6000 gives 6000 >= 6000, stalled.
     */
    fun negotiationStalled(
        phase: VideoSidecarPhase,
        nowEpochMs: Long,
        lastProgressAtEpochMs: Long,
        timeoutMs: Long,
    ): Boolean =
        phase == VideoSidecarPhase.NEGOTIATING &&
            lastProgressAtEpochMs > 0L &&
            nowEpochMs - lastProgressAtEpochMs >= timeoutMs

    fun shouldDisposeForVoicePhase(phase: CallPhase): Boolean = phase in TERMINAL_VOICE_PHASES

    /**
     * The voice call counts as answered from ANSWERING through RECONNECTING.
     */
    fun answeredVoicePhase(phase: CallPhase): Boolean = phase in setOf(
        CallPhase.ANSWERING,
        CallPhase.CONNECTING,
        CallPhase.CONNECTED,
        CallPhase.RECONNECTING,
    )

    /**
     * Outgoing calls need only permission; incoming calls also need an explicit video answer.
     */
    fun cameraCaptureAllowed(
        incoming: Boolean,
        explicitVideoAnswer: Boolean,
        cameraPermissionGranted: Boolean,
    ): Boolean = cameraPermissionGranted && (!incoming || explicitVideoAnswer)

    fun videoActive(
        sdpComplete: Boolean,
        peerConnected: Boolean,
        remoteTrackAvailable: Boolean,
        remoteFrameRendering: Boolean,
    ): Boolean = sdpComplete &&
        peerConnected &&
        remoteTrackAvailable &&
        remoteFrameRendering

    /**
     * A media/transport event observed by the video sidecar is not allowed to forge
     * an independent voice state; the authoritative voice phase is returned unchanged.
     */
    fun voicePhaseAfterVideoTransportEvent(authoritativeVoicePhase: CallPhase): CallPhase =
        authoritativeVoicePhase
}
