/*
 * Defines the closed set of events for a call, covering incoming and outgoing starts, session
 * negotiation, connectivity, reconnection, muting and ending. Events that need data are data
 * classes that carry it, such as ids, peer, network epoch or failure reason. The rest are
 * singleton data objects. Several events carry nowEpochMs, so the time comes with the event
 * instead of being read when the event is handled.
 */
package com.evterio.comm.calls.state

import com.evterio.comm.calls.api.CallPeer
import com.evterio.comm.calls.api.LocalCallIdentity

/**
 * Because the interface is sealed, a when over CallEvent can be exhaustive without an else branch.
 */
sealed interface CallEvent {
    data class IncomingInvite(
        val callId: String,
        val sessionId: String,
        val peer: CallPeer,
        val nowEpochMs: Long,
    ) : CallEvent

    data class StartOutgoing(
        val callId: String,
        val sessionId: String,
        val localIdentity: LocalCallIdentity,
        val peer: CallPeer,
        val nowEpochMs: Long,
    ) : CallEvent

    data object AcceptPressed : CallEvent

    data class RemoteDeviceSelected(
        val deviceId: String,
    ) : CallEvent

    data object InviteSent : CallEvent

    data object RemoteRinging : CallEvent

    data object LocalSdpInstalled : CallEvent

    data object RemoteSdpInstalled : CallEvent

    data object DtlsReady : CallEvent

    data object IceConnected : CallEvent

    data object IceDisconnected : CallEvent

    data object SignalingConnected : CallEvent

    data class NetworkChanged(
        val networkEpoch: Long,
    ) : CallEvent

    data object ReconnectStarted : CallEvent

    data object ReconnectRecovered : CallEvent

    /**
     * Unlike Fail, this event carries only a reason and no timestamp.
     */
    data class ReconnectExhausted(
        val reason: CallFailureReason,
    ) : CallEvent

    data object CallAccepted : CallEvent

    data object MuteToggled : CallEvent

    data class MediaActive(
        val nowEpochMs: Long,
    ) : CallEvent

    data class RemoteEnded(
        val nowEpochMs: Long,
    ) : CallEvent

    data class EndRequested(
        val nowEpochMs: Long,
    ) : CallEvent

    data class EndCompleted(
        val nowEpochMs: Long,
    ) : CallEvent

    data class Fail(
        val reason: CallFailureReason,
        val nowEpochMs: Long,
    ) : CallEvent

    data object ResetToIdle : CallEvent
}
