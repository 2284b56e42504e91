/*
 * Wraps an upstream call-snapshot flow so that each collection filters it through an
 * AnsweredVoiceBindingCollector for the binding; upstream is collected again for each collector.
 */
package com.evterio.comm.video

import com.evterio.comm.calls.state.CallSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AnsweredVoiceBindingFlow(
    private val upstream: Flow<CallSnapshot>,
    private val binding: VideoSessionBinding,
) : Flow<CallSnapshot> {
    override suspend fun collect(collector: FlowCollector<CallSnapshot>) {
        upstream.collect(
            AnsweredVoiceBindingCollector(
                downstream = collector,
                binding = binding,
            ),
        )
    }
}
