/*
 * Sends one local WebRTC ICE candidate to the peer as a VIDEO_ICE signal whose JSON holds sdpMid,
 * sdpMLineIndex and the candidate text. Any failure while sending goes to the runtime's error
 * setter instead of being thrown.
 */
package com.evterio.comm.video

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.webrtc.IceCandidate

private class PeerIceCandidateSignal(
    private val runtime: VideoSidecarRuntime,
    private val candidate: IceCandidate,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        runCatching {
            runtime.sendSignal(
                VideoSignalType.VIDEO_ICE,
                buildJsonObject {
                    // A null sdpMid is written as an explicit JSON null, so the key is present
                    // either way.
                    if (candidate.sdpMid == null) put("sdpMid", JsonNull) else put("sdpMid", candidate.sdpMid)
                    put("sdpMLineIndex", candidate.sdpMLineIndex)
                    put("candidate", candidate.sdp)
                },
            )
        }.onFailure { runtime.setError(it) }
    }
}
