/*
 * Turns a WebRTC offer or answer creation callback into a coroutine resume. Success resumes with
 * the created description. Failure logs the caller's code and resumes with an
 * IllegalStateException carrying that code. Set callbacks only log and never resume.
 */
package com.evterio.comm.video

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class CreateDescriptionObserver(
    private val continuation: CancellableContinuation<SessionDescription>,
    private val sidecar: VideoPeerSidecar,
    private val failureCode: String) : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) {
        // The isActive guard skips resuming a continuation that was already cancelled or
        // completed.
        if (continuation.isActive) continuation.resume(description)
    }

    override fun onSetSuccess() {
        sidecar.onDiagnostic("VIDEO_UNEXPECTED_SDP_SET_SUCCESS", "")
    }

    override fun onCreateFailure(error: String) {
        sidecar.onDiagnostic(failureCode, "")
        if (continuation.isActive) continuation.resumeWithException(IllegalStateException(failureCode))
    }

    override fun onSetFailure(error: String) {
        sidecar.onDiagnostic("VIDEO_UNEXPECTED_SDP_SET_FAILURE", "")
    }
}
