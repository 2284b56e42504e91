/*
 * Wraps an upstream call-snapshot flow so that each collection filters it through an
 * OutgoingVoiceBindingCollector for the peer; upstream is collected again for each collector.
 */
package com.evterio.comm.video

import com.evterio.comm.calls.state.CallSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OutgoingVoiceBindingFlow(
    private val upstream: Flow<CallSnapshot>,
    private val peerUserId: String,
) : Flow<CallSnapshot> {
    override suspend fun collect(collector: FlowCollector<CallSnapshot>) {
        upstream.collect(
            OutgoingVoiceBindingCollector(
                downstream = collector,
                peerUserId = peerUserId,
            ),
        )
    }
}
