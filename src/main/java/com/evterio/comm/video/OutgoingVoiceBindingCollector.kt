/*
 * Forwards outgoing call snapshots for the given peer once both call and session ids are non-blank
 * and the call is ringing, connecting, connected or reconnecting.
 */
package com.evterio.comm.video

import com.evterio.comm.calls.api.CallDirection
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.calls.state.CallSnapshot
import kotlinx.coroutines.flow.FlowCollector

class OutgoingVoiceBindingCollector(
    private val downstream: FlowCollector<CallSnapshot>,
    private val peerUserId: String,
) : FlowCollector<CallSnapshot> {
    override suspend fun emit(value: CallSnapshot) {
        // A null peer fails the userId test because peerUserId is non-null, and blank ids are
        // rejected the same way as null ones.
        if (
            value.direction == CallDirection.OUTGOING &&
            value.peer?.userId == peerUserId &&
            !value.callId.isNullOrBlank() &&
            !value.sessionId.isNullOrBlank() &&
            value.phase in setOf(
                CallPhase.OUTGOING_RINGING,
                CallPhase.CONNECTING,
                CallPhase.CONNECTED,
                CallPhase.RECONNECTING,
            )
        ) {
            downstream.emit(value)
        }
    }
}
