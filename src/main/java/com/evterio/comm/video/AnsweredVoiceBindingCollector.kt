/*
 * Passes call snapshots downstream only when they match the video binding exactly and the call is
 * answering, connecting, connected or reconnecting; other snapshots are dropped.
 */
package com.evterio.comm.video

import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.calls.state.CallSnapshot
import kotlinx.coroutines.flow.FlowCollector

class AnsweredVoiceBindingCollector(
    private val downstream: FlowCollector<CallSnapshot>,
    private val binding: VideoSessionBinding,
) : FlowCollector<CallSnapshot> {
    override suspend fun emit(value: CallSnapshot) {
        // The binding check comes first, so the phase check runs only for matching snapshots.
        if (
            VideoSessionPolicy.exactVoiceBinding(value, binding) &&
            value.phase in setOf(
                CallPhase.ANSWERING,
                CallPhase.CONNECTING,
                CallPhase.CONNECTED,
                CallPhase.RECONNECTING,
            )
        ) {
            downstream.emit(value)
        }
    }
}
