/*
 * Connects call state to the visible UI. After `start` installs it, it tracks the resumed activity
 * through lifecycle callbacks and collects `runtime.state` on the main dispatcher. Each snapshot
 * can launch the incoming-call screen over the resumed activity, at most once per ringing call,
 * and can request the microphone foreground service, at most once per active call id. When the
 * tracked activity pauses, the runtime is asked to pause idle signaling. The fields are mutated
 * from lifecycle callbacks and the `Main.immediate` scope, so all updates happen on the main
 * thread.
 */
package com.evterio.comm.calls.integration

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.calls.state.CallSnapshot
import com.evterio.comm.calls.ui.CommsCallActivity
import com.evterio.comm.core.callwake.ActiveCallMicrophoneService
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.security.ExternalActivityGuard
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Singleton
class CallsV2ForegroundBridge @Inject constructor(
    private val runtime: CallsV2Runtime,
    private val externalActivityGuard: ExternalActivityGuard,
    private val diagnostics: SafeDiagnostics,
) : Application.ActivityLifecycleCallbacks {
    /**
     * Makes `start` idempotent, so callbacks are registered and state is collected only once even
     * if `start` is called again.
     */
    private val installed = AtomicBoolean(false)
    /**
     * The `SupervisorJob` keeps one failed child from cancelling the others. The handler records
     * anything that escapes the `runCatching` blocks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + CoroutineExceptionHandler { _, error ->
        diagnostics.recordException("calls_v2_bridge_uncaught", error)
    })
    /**
     * Held weakly so a tracked activity can still be collected. It is cleared when that same
     * activity pauses or is destroyed.
     */
    private var resumedActivity = WeakReference<Activity?>(null)
    /**
     * Holds the ringing call whose screen was already launched. It resets as soon as the phase
     * leaves `INCOMING_RINGING`, so the next ringing call is presented again.
     */
    private var lastPresentedIncomingCallId: String? = null
    /**
     * Holds the call for which the service was last requested. It is cleared only on `IDLE`,
     * `ENDED` or `FAILED`.
     */
    private var foregroundCallId: String? = null

    fun start(application: Application) {
        if (!installed.compareAndSet(false, true)) return
        application.registerActivityLifecycleCallbacks(this)
        scope.launch {
            runtime.state.collect { snapshot ->
                runCatching {
                    // Reads `runtime.state.value` itself rather than the collected snapshot.
                    presentIncomingIfNeeded()
                    keepActiveCallAlive(snapshot)
                }.onFailure { diagnostics.recordException("calls_v2_bridge_state", it) }
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        resumedActivity = WeakReference(activity)
        // A ringing call that arrived while no activity was resumed is presented here once one
        // resumes.
        presentIncomingIfNeeded()
        diagnostics.record("calls_v2_bridge", "foreground passive; signaling starts on demand")
    }

    override fun onActivityPaused(activity: Activity) {
        // A late pause from an activity that is no longer tracked must not clear the newer
        // reference.
        if (resumedActivity.get() !== activity) return
        resumedActivity = WeakReference(null)
        scope.launch {
            runCatching { runtime.pauseIdleSignaling() }
                .onFailure { diagnostics.recordException("calls_v2_idle_pause", it) }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) {
        if (resumedActivity.get() === activity) resumedActivity = WeakReference(null)
    }

    private fun presentIncomingIfNeeded() {
        val state = runtime.state.value
        if (state.phase != CallPhase.INCOMING_RINGING) {
            lastPresentedIncomingCallId = null
            return
        }
        val callId = state.callId ?: return
        val activity = resumedActivity.get() ?: return
        // Suppose call "abc" was already presented and the user then resumes another screen. Here
        // `callId` equals `lastPresentedIncomingCallId`, so the call screen is not launched again.
        if (activity.isFinishing || activity is CommsCallActivity || callId == lastPresentedIncomingCallId) return
        // The guard is given 30 × 60,000 ms, which is 30 minutes.
        externalActivityGuard.begin(30 * 60_000L)
        activity.startActivity(CommsCallActivity.createIncomingIntent(activity).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
        lastPresentedIncomingCallId = callId
    }

    private fun keepActiveCallAlive(snapshot: CallSnapshot) {
        val callId = snapshot.callId
        val active = snapshot.phase in setOf(
            CallPhase.OUTGOING_RINGING,
            CallPhase.ANSWERING,
            CallPhase.CONNECTING,
            CallPhase.CONNECTED,
            CallPhase.RECONNECTING,
        )
        if (!active || callId.isNullOrBlank()) {
            // Phases such as `INCOMING_RINGING`, or an active phase with a blank id, leave
            // `foregroundCallId` unchanged.
            if (snapshot.phase in setOf(CallPhase.IDLE, CallPhase.ENDED, CallPhase.FAILED)) foregroundCallId = null
            return
        }
        if (foregroundCallId == callId) return
        // With no resumed activity, nothing is recorded. The service is then requested again only
        // on a later state emission, because `onActivityResumed` does not call this method.
        val activity = resumedActivity.get() ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        runCatching {
            ActiveCallMicrophoneService.start(
                activity,
                callId,
                true,
                false,
                snapshot.peer?.userId.orEmpty(),
                snapshot.peer?.displayName.orEmpty(),
            )
        }.onSuccess {
            // This is set only on success, so a failed start is retried on the next emission.
            foregroundCallId = callId
            // Only the first 8 characters of the call id are logged.
            diagnostics.record("CALL_LIFECYCLE", "Calls V2 foreground service requested phase=${snapshot.phase} call=${callId.take(8)}")
        }.onFailure { diagnostics.recordException("calls_v2_active_foreground_start", it) }
    }
}
