/*
 * When a snapshot's voice phase calls for disposal and a video lease is held, disposes the video
 * under sessionMutex and resets it to idle; every other snapshot goes to replayPendingIfBound.
 */
package com.evterio.comm.video

import com.evterio.comm.calls.state.CallSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

class VoicePhaseCollector(
    private val runtime: VideoSidecarRuntime,
) : FlowCollector<CallSnapshot> {
    override suspend fun emit(value: CallSnapshot) {
        if (VideoSessionPolicy.shouldDisposeForVoicePhase(value.phase) && runtime.lease.current() != null) {
            runtime.sessionMutex.withLock { runtime.disposeVideoLocked(resetToIdle = true) }
        } else {
            runtime.replayPendingIfBound(value)
        }
    }
}
