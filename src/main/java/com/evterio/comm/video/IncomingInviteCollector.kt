/*
 * Forwards sidecar states that are incoming invites for exactly the given call and session ids,
 * and drops all others.
 */
package com.evterio.comm.video

import kotlinx.coroutines.flow.FlowCollector

class IncomingInviteCollector(
    private val downstream: FlowCollector<VideoSidecarState>,
    private val callId: String?,
    private val sessionId: String?,
) : FlowCollector<VideoSidecarState> {
    override suspend fun emit(value: VideoSidecarState) {
        // A null callId or sessionId here matches only states whose id is also null.
        if (
            value.incoming &&
            value.callId == callId &&
            value.sessionId == sessionId &&
            value.phase == VideoSidecarPhase.INCOMING_INVITE
        ) {
            downstream.emit(value)
        }
    }
}
