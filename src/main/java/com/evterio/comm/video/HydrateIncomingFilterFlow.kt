package com.evterio.comm.video

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold wrapper: nothing runs until collect, and each collect starts its own upstream collection.
 */
class HydrateIncomingFilterFlow(
    private val upstream: Flow<VideoSidecarState>,
    private val callId: String?,
    private val sessionId: String?,
) : Flow<VideoSidecarState> {
    override suspend fun collect(collector: FlowCollector<VideoSidecarState>) {
        // Every collection gets a new IncomingInviteCollector, so separate collectors share no
        // filter instance.
        upstream.collect(IncomingInviteCollector(collector, callId, sessionId))
    }
}
