package com.evterio.comm.video

import kotlinx.coroutines.delay

// Polls every 50 ms until a pending offer matching the binding is available.
internal suspend fun awaitPendingOffer(
    runtime: VideoSidecarRuntime,
    binding: VideoSessionBinding,
): VideoSignalEnvelope {
    // Never times out; only cancellation of the calling coroutine ends the wait.
    while (true) {
        val envelope = runtime.pendingOffer
        if (envelope != null && runtime.matchesBinding(envelope, binding)) return envelope
        delay(50)
    }
}
