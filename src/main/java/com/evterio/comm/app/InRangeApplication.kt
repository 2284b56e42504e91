/*
 * Sets up the process at start and keeps its background work in step with the network and with
 * activity visibility. onCreate installs lifecycle tracking, chains a crash-recording handler, and
 * logs the previous process exit. It then initializes Firebase and reports whether that worked to
 * the push runtime, creates notification channels, schedules update checks and creates the local
 * identity in the background. A default-network callback runs a fixed chain of recovery steps
 * while the app is in the foreground, at most once per 15 seconds. Activity pauses schedule a
 * delayed realtime disconnect, and resumes cancel it. Most startup and recovery steps are wrapped
 * so that a failure is recorded and the steps after it still run.
 */
package com.evterio.comm.app

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import com.evterio.comm.core.callwake.AppForegroundTracker
import com.evterio.comm.core.diagnostics.RuntimeDiagnosticUploader
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter
import com.evterio.comm.core.push.AnonIncogFirebaseBootstrap
import com.evterio.comm.core.push.CommsPushHealthProbe
import com.evterio.comm.core.push.CommsPushTokenRegistrar
import com.evterio.comm.core.push.PushReceiptAcknowledger
import com.evterio.comm.core.push.PushRuntimeState
import com.evterio.comm.core.push.PushWakeNotificationPoster
import com.evterio.comm.core.runtime.LiveRuntimeManager
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.core.update.UpdateCheckWorker
import com.evterio.comm.data.repository.SupabaseBootstrapper
import com.evterio.comm.data.sync.OutboxWorker
import com.evterio.comm.domain.repository.RealtimeConnectionManager
import com.evterio.comm.feature.callui.CallPresentationCallbacks
import dagger.hilt.android.HiltAndroidApp
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@HiltAndroidApp
class InRangeApplication : Hilt_InRangeApplication(), Configuration.Provider {

    /**
     * Hilt's generated base class fills these fields during super.onCreate(), so none of them may
     * be read before that call returns.
     */
    @Inject lateinit var workerFactory: HiltWorkerFactory
    @Inject lateinit var diagnostics: SafeDiagnostics
    @Inject lateinit var supabaseBootstrapper: SupabaseBootstrapper
    @Inject lateinit var localIdentityManager: LocalIdentityManager
    @Inject lateinit var notificationCenter: AnonIncogNotificationCenter
    @Inject lateinit var wakeNotifications: PushWakeNotificationPoster
    @Inject lateinit var runtimeDiagnostics: RuntimeDiagnosticUploader
    @Inject lateinit var liveRuntime: LiveRuntimeManager
    @Inject lateinit var pushRuntime: PushRuntimeState
    @Inject lateinit var pushTokens: CommsPushTokenRegistrar
    @Inject lateinit var pushReceipts: PushReceiptAcknowledger
    @Inject lateinit var pushHealth: CommsPushHealthProbe
    @Inject lateinit var realtime: RealtimeConnectionManager
    /**
     * Holds the pending delayed disconnect. Pause cancels any earlier job before launching a new
     * one, so at most one is pending, and resume clears it.
     */
    private var backgroundRealtimeStopJob: Job? = null

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings. The handler wraps the
     * diagnostics call so a failing recorder cannot throw from inside exception handling.
     */
    private val applicationScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, exception ->
            runCatching { diagnostics.recordException("application_scope_uncaught", exception) }
        }
    )
    /**
     * Starts at the process's own elapsed time, so an onAvailable shortly after start is
     * coalesced. For example, creation at 1000 ms and a callback at 5000 ms give a 4000 ms gap,
     * which is below 15000.
     */
    private val lastNetworkRecoveryAt = AtomicLong(SystemClock.elapsedRealtime())
    /**
     * Set only when registration succeeds.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Hands WorkManager the Hilt factory so that workers it creates get their injected
     * dependencies.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

    override fun onCreate() {
        super.onCreate()
        AppForegroundTracker.register(this)
        // Sends the calls library's CommsCallActivity on to the app's own call screen.
        registerActivityLifecycleCallbacks(CallPresentationCallbacks)
        registerMessagingProcessLifecycle()
        // The previous handler is kept so that the platform's usual crash handling still runs
        // after the fatal is recorded.
        val previousUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // The thread name is cut to 24 characters to keep the label short. runCatching
                // ensures that a diagnostics failure cannot stop the chained handler from running.
                diagnostics.recordFatal("uncaught:${thread.name.take(24)}", throwable)
            }
            previousUncaughtHandler?.uncaughtException(thread, throwable)
        }
        diagnostics.record("process", "application created")
        diagnostics.record("calls", "Calls V2 deferred until explicit call action")
        runCatching(::recordPreviousProcessExit)
            .onFailure { diagnostics.recordException("previous_exit_probe", it) }
        // An exception during initialization counts as not ready, so markFirebaseReady receives
        // false instead of the step being skipped.
        val firebaseReady = runCatching { AnonIncogFirebaseBootstrap.initialize(this, diagnostics) }
            .onFailure { diagnostics.recordException("firebase_init", it) }
            .getOrDefault(false)
        runCatching { pushRuntime.markFirebaseReady(firebaseReady) }
            .onFailure { diagnostics.recordException("push_runtime_init", it) }
        runCatching { notificationCenter.createChannels() }
            .onFailure { diagnostics.recordException("notification_channels_init", it) }
        runCatching { wakeNotifications.ensureChannels() }
            .onFailure { diagnostics.recordException("wake_channels_init", it) }
        runCatching { UpdateCheckWorker.schedule(this) }
            .onFailure { diagnostics.recordException("update_schedule", it) }
        // Runs on the IO dispatcher and is not awaited, so the rest of onCreate and early network
        // recovery may run before the identity exists.
        applicationScope.launch {
            runCatching { localIdentityManager.getOrCreate() }
                .onFailure { diagnostics.recordException("identity_init", it) }
        }

        val connectivityManager = getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val now = SystemClock.elapsedRealtime()
                val last = lastNetworkRecoveryAt.get()
                // The compare-and-set settles races between callback threads. Only the thread that
                // moves the timestamp proceeds. For example, with last at 100000 a call at 110000
                // is coalesced because 10000 is below 15000, while a call at 116000 stores 116000
                // and continues.
                if (now - last < NETWORK_RECOVERY_MIN_GAP_MS ||
                    !lastNetworkRecoveryAt.compareAndSet(last, now)
                ) {
                    diagnostics.record("network", "recovery coalesced")
                    return
                }
                // The timestamp has already advanced at this point, so an availability event that
                // arrives in the background still uses up the 15-second window even though no
                // recovery runs.
                applicationScope.launch {
                    diagnostics.record("network", "usable network available; recovery requested")
                    if (!AppForegroundTracker.isForeground()) {
                        diagnostics.record(
                            "network",
                            "background network work deferred to foreground or WorkManager"
                        )
                        return@launch
                    }
                    // The order matters here. The backend session resumes first, then the live
                    // runtime refreshes with a forced auth refresh, and only then do the flushes,
                    // token refresh and queued work run. Each step records its own failure and
                    // does not stop the steps after it.
                    runCatching { supabaseBootstrapper.resumeForeground() }
                        .onFailure { diagnostics.recordException("network_recovery", it) }
                    runCatching { liveRuntime.refresh(forceAuthRefresh = true) }
                        .onFailure { diagnostics.recordException("network_live_runtime", it) }
                    runCatching { runtimeDiagnostics.flushLatestCrash() }
                        .onFailure { diagnostics.recordException("network_crash_flush", it) }
                    runCatching { pushTokens.refreshCurrentToken() }
                        .onFailure { diagnostics.recordException("network_push_token_refresh", it) }
                    // replace = true enqueues the outbox work so that it replaces any existing
                    // unique entry rather than adding a second one.
                    runCatching { OutboxWorker.enqueue(this@InRangeApplication, replace = true) }
                        .onFailure { diagnostics.recordException("network_outbox_enqueue", it) }
                    runCatching { pushReceipts.flushPending() }
                        .onFailure { diagnostics.recordException("network_push_receipt_flush", it) }
                    runCatching { pushHealth.refresh() }
                        .onFailure { diagnostics.recordException("network_push_health_refresh", it) }
                    runCatching { UpdateCheckWorker.enqueueNow(this@InRangeApplication) }
                        .onFailure { diagnostics.recordException("network_update_enqueue", it) }
                }
            }
        }
        // A null service throws inside runCatching here and is recorded. The callback is kept only
        // if registration succeeded.
        runCatching { connectivityManager!!.registerDefaultNetworkCallback(callback) }
            .onSuccess { networkCallback = callback }
            .onFailure { diagnostics.recordException("network_callback_register", it) }
    }

    /**
     * Tracks activity resume and pause to stop the realtime socket when the app stays in the
     * background.
     */
    private fun registerMessagingProcessLifecycle() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // When moving from one activity to another, the pause of the first is followed by this
            // resume, which cancels the stop it scheduled.
            override fun onActivityResumed(activity: Activity) {
                backgroundRealtimeStopJob?.cancel()
                backgroundRealtimeStopJob = null
            }

            // After the 8-second grace period, the foreground tracker is checked again. A pause
            // that did not actually leave the app in the background therefore leaves the socket
            // connected.
            override fun onActivityPaused(activity: Activity) {
                backgroundRealtimeStopJob?.cancel()
                backgroundRealtimeStopJob = applicationScope.launch {
                    delay(BACKGROUND_REALTIME_GRACE_MS)
                    if (AppForegroundTracker.isForeground()) return@launch
                    runCatching { realtime.disconnect() }
                        .onFailure { diagnostics.recordException("background_realtime_stop", it) }
                    diagnostics.record(
                        "realtime",
                        "background socket stopped; FCM targeted delivery remains active"
                    )
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

            override fun onActivityStarted(activity: Activity) = Unit

            override fun onActivityStopped(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /**
     * Runs the block and records any throwable under the given label instead of letting it
     * propagate.
     */
    private inline fun runSafely(label: String, block: () -> Unit) {
        runCatching(block).onFailure { diagnostics.recordException(label, it) }
    }

    /**
     * Suspending form of runSafely, for use inside coroutines.
     */
    private suspend inline fun runSuspendSafely(label: String, block: suspend () -> Unit) {
        runCatching { block() }.onFailure { diagnostics.recordException(label, it) }
    }

    /**
     * Logs the trim level before passing it on to the framework.
     */
    override fun onTrimMemory(level: Int) {
        diagnostics.record("memory", "trim=$level")
        super.onTrimMemory(level)
    }

    override fun onLowMemory() {
        diagnostics.record("memory", "low")
        super.onLowMemory()
    }

    /**
     * Logs the most recent unseen exit once per exit. It does nothing below API 30, where the
     * exit-history API does not exist.
     */
    private fun recordPreviousProcessExit() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val preferences = getSharedPreferences(EXIT_HISTORY_PREFS, MODE_PRIVATE)
        val lastSeenTimestamp = preferences.getLong(KEY_LAST_EXIT_TIMESTAMP, 0L)
        val manager = getSystemService(ActivityManager::class.java)
        // Package plus pid 0 covers all of this package's processes, and at most 5 entries are
        // fetched. On a first run the stored timestamp is 0, so any entry qualifies. For example,
        // if 500 is stored and the entries are stamped 900, 700 and 400, the 900 entry is logged
        // and stored. On the next launch nothing is logged until a newer exit appears.
        val latest = manager!!.getHistoricalProcessExitReasons(packageName, 0, 5)
            .firstOrNull { it.timestamp > lastSeenTimestamp }
            ?: return
        diagnostics.record(
            "previous_exit",
            buildString {
                append("reason=").append(latest.reason.exitReasonLabel())
                append(" status=").append(latest.status)
                append(" importance=").append(latest.importance)
                append(" pssKb=").append(latest.pss)
                append(" rssKb=").append(latest.rss)
                val description = latest.description
                // The description is included only when present and is cut to 100 characters.
                if (!description.isNullOrBlank()) append(" description=").append(description.take(100))
            }
        )
        // commit writes synchronously, so the stored timestamp survives even if the process dies
        // soon afterwards and the same exit is not logged twice.
        preferences.edit().putLong(KEY_LAST_EXIT_TIMESTAMP, latest.timestamp).commit()
    }

    /**
     * Codes not listed here fall through to "OTHER_" plus the number, so new platform reasons
     * still show up in the log.
     */
    private fun Int.exitReasonLabel(): String = when (this) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        else -> "OTHER_$this"
    }

    private companion object {
        const val EXIT_HISTORY_PREFS = "anonincog_exit_history_v1"
        const val KEY_LAST_EXIT_TIMESTAMP = "last_exit_timestamp"
        /**
         * This is the minimum gap between two network recoveries. The grace period below is how
         * long a pause waits before disconnecting the realtime socket.
         */
        const val NETWORK_RECOVERY_MIN_GAP_MS = 15_000L
        const val BACKGROUND_REALTIME_GRACE_MS = 8_000L
    }
}
