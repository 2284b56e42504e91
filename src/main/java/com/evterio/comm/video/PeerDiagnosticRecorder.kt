/*
 * Wraps the runtime so that a diagnostic event and its detail can be recorded with call syntax.
 */
package com.evterio.comm.video

private class PeerDiagnosticRecorder(private val runtime: VideoSidecarRuntime) {
    operator fun invoke(
        event: String,
        detail: String,
    ) {
        runtime.recordPeerDiagnostic(event, detail)
    }
}
