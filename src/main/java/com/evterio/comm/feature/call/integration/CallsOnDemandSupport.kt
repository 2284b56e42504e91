package com.evterio.comm.feature.call.integration

import android.app.Application
import android.content.Context
import com.evterio.comm.calls.integration.CallsV2ForegroundBridge
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.feature.call.feedback.CallFeedbackAudio
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Starts the Calls V2 subsystems (foreground bridge, call history and call
 * feedback audio) on demand, only once. A failure in one of them is recorded
 * and does not stop the others.
 */
@Singleton
class CallsOnDemandSupport @Inject constructor(
    @ApplicationContext private val context: Context,
    private val bridge: dagger.Lazy<CallsV2ForegroundBridge>,
    private val integration: dagger.Lazy<CallsIntegrationAdapter>,
    private val feedback: dagger.Lazy<CallFeedbackAudio>,
    private val diagnostics: SafeDiagnostics,
) {
    private val started = AtomicBoolean(false)

    fun start() {
        // Repeated or concurrent calls run the body once. The flag stays set even if every start
        // below throws, so nothing is retried.
        if (!started.compareAndSet(false, true)) return
        // Assumes the application context is an Application; otherwise this cast throws.
        val application = context.applicationContext as Application
        // Each start is wrapped on its own so one throwing does not skip the next. The Lazy
        // instances are first built here.
        runCatching { bridge.get().start(application) }
            .onFailure { diagnostics.recordException("calls_on_demand_bridge", it) }
        runCatching { integration.get().start() }
            .onFailure { diagnostics.recordException("calls_on_demand_history", it) }
        runCatching { feedback.get().start() }
            .onFailure { diagnostics.recordException("calls_on_demand_feedback", it) }
        // Recorded even when some of the starts failed.
        diagnostics.record("calls", "Calls V2 support initialized on demand")
    }
}
