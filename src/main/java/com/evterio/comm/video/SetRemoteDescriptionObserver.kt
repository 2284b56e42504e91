/*
 * Suspends nothing itself: it resumes a waiting coroutine when a remote session description has
 * been applied, or fails it with the caller's failure code. Create callbacks only produce
 * diagnostics.
 */
package com.evterio.comm.video

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class SetRemoteDescriptionObserver(
    private val continuation: CancellableContinuation<Unit>,
    private val sidecar: VideoPeerSidecar,
    private val failureCode: String) : SdpObserver {
    override fun onSetSuccess() {
        if (continuation.isActive) continuation.resume(Unit)
    }

    override fun onSetFailure(error: String) {
        sidecar.onDiagnostic(failureCode, "")
        // The exception message is the failure code, so callers can tell which negotiation step
        // failed.
        if (continuation.isActive) continuation.resumeWithException(IllegalStateException(failureCode))
    }

    override fun onCreateSuccess(description: SessionDescription) {
        sidecar.onDiagnostic("VIDEO_UNEXPECTED_SDP_CREATE_SUCCESS", "")
    }

    override fun onCreateFailure(error: String) {
        sidecar.onDiagnostic("VIDEO_UNEXPECTED_SDP_CREATE_FAILURE", "")
    }
}
