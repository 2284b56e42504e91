/*
 * Holds immutable value types that describe one call's diagnostic state at a moment.
 * CallDiagnosticSnapshot gathers signaling, ICE, network, media-quality, audio-routing and TURN
 * details for one call. IceCandidateSet and SelectedCandidatePair group candidate types for one
 * side or for the chosen pair. As data classes, all three get structural equals, hashCode and
 * copy. Changing a snapshot means building a new one with copy.
 */
package com.evterio.comm.calls.diagnostics

import com.evterio.comm.calls.api.CallAudioEndpointType
import com.evterio.comm.calls.api.CandidateType
import com.evterio.comm.calls.api.NetworkType
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.calls.state.CallTransportPath

/**
 * Only callId is required, so CallDiagnosticSnapshot("c1") has a null phase, UNKNOWN candidate
 * types, NetworkType.NONE, networkEpoch 0, zero reconnectAttempts, no entries and iceServerSummary
 * "none". Some fields overlap with nothing here keeping them in step. A localIceCandidateCount of
 * 3 can sit beside a localIceCandidates list of any length. The localCandidateType and
 * remoteCandidateType fields can also differ from lastSelectedPair.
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
    // Media-session details shown in the call screen's diagnostics panel; each stays at its
    // default (shown as n/a, false or none) until a recorder copies a value in.
    val peerId: String? = null,
    val localDescriptionSet: Boolean = false,
    val remoteDescriptionSet: Boolean = false,
    val localSdpType: String? = null,
    val remoteSdpType: String? = null,
    val localIceCandidateCount: Int? = null,
    val remoteIceCandidateCount: Int? = null,
    val localIceCandidates: IceCandidateSet = IceCandidateSet(),
    val remoteIceCandidates: IceCandidateSet = IceCandidateSet(),
    val lastSelectedPair: SelectedCandidatePair? = null,
    val transportPath: CallTransportPath? = null,
    val remoteStreamDetected: Boolean = false,
    val remoteAudioTrackCount: Int = 0,
    val localAudioTrackEnabled: Boolean? = null,
    val remoteAudioTrackEnabled: Boolean? = null,
    val audioSendAllowed: Boolean = false,
    val audioReceiveAllowed: Boolean = false,
    val transportFailureHint: String? = null,
    val lastIceError: String? = null,
    val vpnActive: Boolean? = null,
    val vpnAssistApplied: Boolean = false,
    val speakerRouteLabel: String? = null,
    val audioRouteLabel: String? = null,
    val audioModeLabel: String? = null,
    val deviceLabel: String? = null,
    val fetchedTurnCredentialsAtEpochMs: Long? = null,
    val expiresAt: Long? = null,
    val iceServerSummary: String = "none",
)

/**
 * The candidate types gathered on one side, in gathering order.
 */
data class IceCandidateSet(
    val types: List<CandidateType> = emptyList(),
)

/**
 * The local and remote candidate types of the pair ICE last selected.
 */
data class SelectedCandidatePair(
    val localType: CandidateType,
    val remoteType: CandidateType,
)
