/*
 * Turns call-state snapshots from the runtime into tones on the voice-call stream. Each snapshot
 * passes through CallFeedbackPolicy under policyLock, and the actions it returns are dispatched to
 * the ringback, cue or reset handlers. While an outgoing call sits in OUTGOING_RINGING, a separate
 * coroutine polls runtime diagnostics for a remote-ringing event and reports it to the same
 * policy. Ringback, cue and the evidence watch each occupy one job slot guarded by its own lock,
 * and a new job cancels the one it replaces. Nothing runs until start is called.
 */
package com.evterio.comm.feature.call.feedback

import android.media.AudioManager
import android.media.ToneGenerator
import com.evterio.comm.calls.api.CallDirection
import com.evterio.comm.calls.integration.CallsV2Runtime
import com.evterio.comm.calls.state.CallPhase
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Singleton
class CallFeedbackAudio @Inject constructor(
    private val runtime: CallsV2Runtime,
) {
    /**
     * SupervisorJob keeps a failed tone or watch coroutine from cancelling the snapshot collector
     * or the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Only the first start launches the collector; later calls return at once.
     */
    private val started = AtomicBoolean(false)
    private val policyLock = Any()
    private val evidenceLock = Any()
    private val audioLock = Any()
    /**
     * Both the snapshot collector and the ringing watch coroutine call the policy, so every call
     * to it holds policyLock.
     */
    private val policy = CallFeedbackPolicy()

    private var ringbackJob: Job? = null
    private var ringbackCallId: String? = null
    private var cueJob: Job? = null
    private var ringingEvidenceJob: Job? = null
    private var ringingEvidenceCallId: String? = null

    fun start() {
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            runtime.state.collect { snapshot ->
                val actions = synchronized(policyLock) { policy.onSnapshot(snapshot) }
                // Dispatch runs after policyLock is released, so tone handling never holds the
                // policy lock.
                dispatch(actions)
                // Any snapshot that is not an outgoing call ringing with an id cancels the watch,
                // so the watch cannot outlive the ringing phase.
                if (
                    snapshot.direction == CallDirection.OUTGOING &&
                    snapshot.phase == CallPhase.OUTGOING_RINGING &&
                    snapshot.callId != null
                ) {
                    ensureAuthoritativeRingingWatch(snapshot.callId)
                } else {
                    cancelAuthoritativeRingingWatch()
                }
            }
        }
    }

    private fun ensureAuthoritativeRingingWatch(callId: String) {
        synchronized(evidenceLock) {
            // Repeated snapshots for the same ringing call keep the running watch instead of
            // restarting it.
            if (ringingEvidenceCallId == callId && ringingEvidenceJob?.isActive == true) return
            ringingEvidenceJob?.cancel()
            ringingEvidenceCallId = callId
            ringingEvidenceJob = scope.launch {
                try {
                    while (isActive) {
                        // Reads the latest state directly instead of waiting for the collector, so
                        // the loop ends within one 75 ms poll of the call leaving ringing or
                        // changing id.
                        val current = runtime.state.value
                        if (current.callId != callId || current.phase != CallPhase.OUTGOING_RINGING) break
                        // A throwing diagnostics call, or a null snapshot, counts as no evidence,
                        // and polling goes on.
                        val authoritative = runCatching {
                            runtime.diagnosticsSnapshot()?.entries?.any { it.event == AUTHORITATIVE_REMOTE_RINGING } == true
                        }.getOrDefault(false)
                        if (authoritative) {
                            val actions = synchronized(policyLock) {
                                policy.onAuthoritativeRemoteRinging(callId)
                            }
                            dispatch(actions)
                            // Stopping after the first hit means the policy hears of authoritative
                            // ringing at most once per watch.
                            break
                        }
                        delay(RINGING_EVIDENCE_POLL_MS)
                    }
                } finally {
                    synchronized(evidenceLock) {
                        // Clear only if this watch still owns the slot. A newer watch, even for
                        // the same call, may have replaced it, and its id and job must survive.
                        if (ringingEvidenceJob === coroutineContext[Job]) {
                            ringingEvidenceCallId = null
                            ringingEvidenceJob = null
                        }
                    }
                }
            }
        }
    }

    private fun cancelAuthoritativeRingingWatch() {
        synchronized(evidenceLock) {
            ringingEvidenceJob?.cancel()
            ringingEvidenceJob = null
            ringingEvidenceCallId = null
        }
    }

    private fun dispatch(actions: List<CallFeedbackAction>) {
        actions.forEach { action ->
            // Audio feedback is best-effort; failures are ignored.
            runCatching {
                when (action) {
                    is CallFeedbackAction.StartRingback -> startRingback(action.callId)
                    is CallFeedbackAction.StopRingback -> stopRingback(action.callId)
                    CallFeedbackAction.ResetTransientAudio -> resetTransientAudio()
                    is CallFeedbackAction.Play -> playCue(action.cue)
                }
            }
        }
    }

    private fun startRingback(callId: String) {
        synchronized(audioLock) {
            // A second start for a call whose ringback is still running leaves that ringback
            // playing.
            if (ringbackCallId == callId && ringbackJob?.isActive == true) return
            ringbackJob?.cancel()
            ringbackCallId = callId
            ringbackJob = scope.launch {
                // Checked before each burst and again after it, so ringback stops within one
                // on-period once the call leaves ringing, without waiting out the off gap.
                val isStillRinging = {
                    val value = runtime.state.value
                    value.callId == callId &&
                        value.phase == CallPhase.OUTGOING_RINGING
                }
                try {
                    // If no generator can be made, the job ends with no sound, and the outer
                    // finally still clears the slot.
                    val generator = newToneGenerator(RINGBACK_VOLUME) ?: return@launch
                    try {
                        while (isActive && isStillRinging()) {
                            runCatching {
                                generator.startTone(ToneGenerator.TONE_SUP_RINGTONE, RINGBACK_ON_MS.toInt())
                            }
                            // One cycle is a 1000 ms tone, a 1080 ms wait, stopTone, then a 3000
                            // ms gap, so bursts start 4080 ms apart; the 80 ms padding lets the
                            // tone end before stopTone.
                            delay(RINGBACK_ON_MS + RINGBACK_STOP_PADDING_MS)
                            runCatching { generator.stopTone() }
                            if (!isStillRinging()) break
                            delay(RINGBACK_OFF_MS)
                        }
                    } finally {
                        // Also runs on cancellation, so a cancelled ringback silences the tone and
                        // frees the generator.
                        runCatching { generator.stopTone() }
                        runCatching { generator.release() }
                    }
                } finally {
                    synchronized(audioLock) {
                        // Clear only if this ringback still owns the slot, so any newer ringback,
                        // even for the same call, keeps its id and job.
                        if (ringbackJob === coroutineContext[Job]) {
                            ringbackCallId = null
                            ringbackJob = null
                        }
                    }
                }
            }
        }
    }

    private fun stopRingback(callId: String?) {
        synchronized(audioLock) {
            // A stop naming another call is ignored while a ringback is tracked. For example, with
            // ringback for "a", stop("b") returns, while stop(null) or stop("a") cancels it.
            if (callId != null && ringbackCallId != null && ringbackCallId != callId) return
            ringbackJob?.cancel()
            ringbackJob = null
            ringbackCallId = null
        }
    }

    /**
     * Cancels ringback and any cue together but leaves the ringing evidence watch running.
     */
    private fun resetTransientAudio() = synchronized(audioLock) {
        ringbackJob?.cancel()
        ringbackJob = null
        ringbackCallId = null
        cueJob?.cancel()
        cueJob = null
    }

    /**
     * Only one cue plays at a time; a new cue cancels the previous one, whose finally then
     * releases its generator.
     */
    private fun playCue(cue: CallFeedbackCue) = synchronized(audioLock) {
        cueJob?.cancel()
        cueJob = scope.launch {
            val generator = newToneGenerator(CUE_VOLUME) ?: return@launch
            try {
                when (cue) {
                    CallFeedbackCue.MUTE -> playOne(generator, ToneGenerator.TONE_PROP_BEEP, 90)
                    CallFeedbackCue.UNMUTE -> playOne(generator, ToneGenerator.TONE_PROP_ACK, 130)
                    CallFeedbackCue.CONNECTION_LOST -> playOne(generator, ToneGenerator.TONE_SUP_CALL_WAITING, 220)
                    CallFeedbackCue.CONNECTION_RESTORED -> playOne(generator, ToneGenerator.TONE_PROP_PROMPT, 150)
                    CallFeedbackCue.REMOTE_HANGUP -> playOne(generator, ToneGenerator.TONE_SUP_BUSY, 220)
                    CallFeedbackCue.TERMINAL_FAILURE -> playOne(generator, ToneGenerator.TONE_SUP_ERROR, 320)
                }
            } finally {
                runCatching { generator.stopTone() }
                runCatching { generator.release() }
            }
        }
    }

    private suspend fun playOne(generator: ToneGenerator, tone: Int, durationMs: Int) {
        runCatching { generator.startTone(tone, durationMs) }
        // Waits the tone length plus 60 ms before the caller's finally stops and releases, so a 90
        // ms mute beep holds the generator for 150 ms.
        delay(durationMs + CUE_RELEASE_PADDING_MS)
    }

    /**
     * ToneGenerator construction can throw, so failure becomes null and the caller skips the
     * sound.
     */
    private fun newToneGenerator(volume: Int): ToneGenerator? = runCatching {
        ToneGenerator(AudioManager.STREAM_VOICE_CALL, volume)
    }.getOrNull()

    private companion object {
        // Ringback timing in milliseconds: on and off lengths of one cycle, plus the padding added
        // before stopping a tone.
        const val RINGBACK_ON_MS = 1_000L
        const val RINGBACK_OFF_MS = 3_000L
        const val RINGBACK_STOP_PADDING_MS = 80L
        const val CUE_RELEASE_PADDING_MS = 60L
        // Volumes are ToneGenerator volumes for the voice-call stream, given on a 0 to 100 scale.
        const val RINGBACK_VOLUME = 72
        const val CUE_VOLUME = 68
        const val RINGING_EVIDENCE_POLL_MS = 75L
        // Event name searched for in diagnostics entries as evidence that the remote side is
        // ringing.
        const val AUTHORITATIVE_REMOTE_RINGING = "REMOTE_RINGING"
    }
}
