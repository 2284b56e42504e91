package com.evterio.comm.calls.diagnostics

import com.evterio.comm.calls.api.CallAudioEndpointType
import com.evterio.comm.calls.api.CandidateType
import com.evterio.comm.calls.api.NetworkType
import com.evterio.comm.calls.state.CallPhase

/**
 * Only callId is required. Other fields default to null, zero, false, UNKNOWN or NONE, so a
 * snapshot can exist before any state or stats arrive and be filled in through copy(). Equality
 * compares every field, entries included.
 */
data class CallDiagnosticSnapshot(
    val callId: String,
    val phase: CallPhase? = null,
    val signalingState: String? = null,
    val iceGatheringState: String? = null,
    val iceConnectionState: String? = null,
    val peerConnectionState: String? = null,
    val localCandidateType: CandidateType = CandidateType.UNKNOWN,
    val remoteCandidateType: CandidateType = CandidateType.UNKNOWN,
    val turnUsed: Boolean = false,
    val networkType: NetworkType = NetworkType.NONE,
    val networkEpoch: Long = 0L,
    val audioEndpoint: CallAudioEndpointType = CallAudioEndpointType.UNKNOWN,
    val rttMs: Double? = null,
    val jitterMs: Double? = null,
    val packetLossPercent: Double? = null,
    val bitrateBps: Long? = null,
    val packetsSent: Long? = null,
    val packetsReceived: Long? = null,
    val reconnectAttempts: Int = 0,
    val disconnectReason: String? = null,
    val entries: List<CallDiagnosticEntry> = emptyList(),
)
