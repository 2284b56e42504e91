/*
 * Applies call events one at a time to a single call snapshot, publishes the result as a read-only
 * StateFlow, and mirrors each transition into in-memory diagnostics. Each submit takes the mutex,
 * reduces the current snapshot with the event, then branches on the result. An accepted result
 * replaces the state, records a named event with the from/to phases, and updates the call's
 * diagnostic snapshot. A rejected result leaves the state alone and records an INVALID_TRANSITION
 * entry.
 */
package com.evterio.comm.calls.state

import com.evterio.comm.calls.api.CallEngine
import com.evterio.comm.calls.diagnostics.CallDiagnosticSnapshot
import com.evterio.comm.calls.diagnostics.InMemoryCallDiagnostics
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SerializedCallEngine(
    private val diagnostics: InMemoryCallDiagnostics = InMemoryCallDiagnostics()
) : CallEngine {
    /**
     * The lock spans the read, the reduce and the write, so two concurrent submits cannot both
     * start from the same previous snapshot and drop one update.
     */
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(CallSnapshot())

    override val state: StateFlow<CallSnapshot> = mutableState.asStateFlow()

    /**
     * Returns the reducer's result unchanged; all state and diagnostics writes finish before the
     * lock is released.
     */
    override suspend fun submit(event: CallEvent): TransitionResult {
        return mutex.withLock {
            val previous = mutableState.value
            when (val result = CallStateReducer.reduce(previous, event)) {
                is TransitionResult.Accepted -> {
                    mutableState.value = result.snapshot
                    // Falls back to the previous id, so a transition whose new snapshot has no
                    // call id is still logged against the call it left.
                    val callId = result.snapshot.callId ?: previous.callId
                    // With no id in either snapshot, the state still changes but nothing is
                    // written to diagnostics.
                    if (callId != null) {
                        diagnostics.record(
                            event = diagnosticName(event),
                            callId = callId,
                            fields = mapOf(
                                "from" to previous.phase.name,
                                "to" to result.snapshot.phase.name,
                                "networkEpoch" to result.snapshot.networkEpoch.toString(),
                                "reconnectAttempts" to result.snapshot.reconnectAttempts.toString()
                            )
                        )
                        // The call's diagnostic copy tracks the new snapshot; disconnectReason
                        // becomes null whenever failureReason is null.
                        diagnostics.update(callId) {
                            it.copy(
                                phase = result.snapshot.phase,
                                networkEpoch = result.snapshot.networkEpoch,
                                reconnectAttempts = result.snapshot.reconnectAttempts,
                                disconnectReason = result.snapshot.failureReason?.name
                            )
                        }
                    }
                    result
                }

                is TransitionResult.Rejected -> {
                    // Logged only while a call id is current; an event class with no simple name
                    // is recorded as an empty string.
                    previous.callId?.let { callId ->
                        diagnostics.record(
                            event = "INVALID_TRANSITION",
                            callId = callId,
                            fields = mapOf(
                                "phase" to previous.phase.name,
                                "event" to (event::class.simpleName ?: "")
                            )
                        )
                    }
                    result
                }
            }
        }
    }

    /**
     * With no else branch, this when expression compiles only while it covers every event, so each
     * new CallEvent type needs a label here.
     */
    private fun diagnosticName(event: CallEvent): String {
        return when (event) {
            is CallEvent.StartOutgoing -> "OUTGOING_START"
            is CallEvent.IncomingInvite -> "INCOMING_INVITE"
            CallEvent.SignalingConnected -> "SIGNALING_CONNECTED"
            CallEvent.InviteSent -> "INVITE_SENT"
            CallEvent.RemoteRinging -> "REMOTE_RINGING"
            CallEvent.AcceptPressed -> "ANSWER_PRESSED"
            is CallEvent.RemoteDeviceSelected -> "REMOTE_DEVICE_SELECTED"
            CallEvent.CallAccepted -> "CALL_ACCEPTED"
            CallEvent.LocalSdpInstalled -> "LOCAL_DESCRIPTION_SET"
            CallEvent.RemoteSdpInstalled -> "REMOTE_DESCRIPTION_SET"
            CallEvent.IceConnected -> "ICE_CONNECTED"
            CallEvent.DtlsReady -> "DTLS_READY"
            is CallEvent.MediaActive -> "MEDIA_ACTIVE"
            CallEvent.IceDisconnected -> "ICE_DISCONNECTED"
            is CallEvent.NetworkChanged -> "NETWORK_CHANGED"
            CallEvent.ReconnectStarted -> "RECONNECTING"
            CallEvent.ReconnectRecovered -> "RECONNECTED"
            is CallEvent.ReconnectExhausted -> "RECONNECT_EXHAUSTED"
            CallEvent.MuteToggled -> "MUTE_TOGGLED"
            is CallEvent.EndRequested -> "ENDING"
            is CallEvent.RemoteEnded -> "REMOTE_ENDED"
            is CallEvent.EndCompleted -> "ENDED"
            is CallEvent.Fail -> "FAILED"
            CallEvent.ResetToIdle -> "RESET_IDLE"
        }
    }
}
