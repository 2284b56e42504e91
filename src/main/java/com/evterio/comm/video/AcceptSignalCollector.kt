/*
 * Hands each video signal envelope to the runtime, and records any failure as the runtime's error
 * so that collection continues.
 */
package com.evterio.comm.video

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class AcceptSignalCollector(
    private val scope: CoroutineScope,
    private val runtime: VideoSidecarRuntime,
) : FlowCollector<VideoSignalEnvelope> {
    override suspend fun emit(value: VideoSignalEnvelope) {
        runCatching { runtime.acceptSignal(value) }
            .onFailure { throwable -> runtime.setError(throwable) }
    }
}
