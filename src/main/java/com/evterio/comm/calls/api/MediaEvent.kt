/*
 * Models the events a media engine reports as a sealed hierarchy, so a when over MediaEvent can be
 * checked for exhaustiveness.
 */
package com.evterio.comm.calls.api

sealed interface MediaEvent {
    data class LocalIceCandidate(
        val candidateType: CandidateType,
        val sdpMid: String?,
        val sdpMLineIndex: Int,
        val candidate: String,
    ) : MediaEvent

    data object IceConnected : MediaEvent
    data object DtlsReady : MediaEvent
    data object MediaActive : MediaEvent
    data object IceDisconnected : MediaEvent
    data class RemoteCandidateObserved(val candidateType: CandidateType) : MediaEvent
    data class Failed(val reason: String) : MediaEvent

    /**
     * Tags another event with its call and session ids; because the wrapped event is itself a
     * MediaEvent, Session values can nest.
     */
    data class Session(
        val callId: String,
        val sessionId: String,
        val event: MediaEvent,
    ) : MediaEvent

    /**
     * Every metric is nullable, so a missing reading is not the same as zero, and the selected
     * candidate types are plain strings rather than CandidateType.
     */
    data class Stats(
        val rttMs: Double?,
        val jitterMs: Double?,
        val packetLossPercent: Double?,
        val bitrateBps: Long?,
        val packetsSent: Long?,
        val packetsReceived: Long?,
        val selectedLocalCandidateType: String? = null,
        val selectedRemoteCandidateType: String? = null,
    ) : MediaEvent
}
