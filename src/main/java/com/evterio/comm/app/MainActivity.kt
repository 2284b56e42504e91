/*
 * Hosts the Compose UI and ties the activity lifecycle to session locking, window protection,
 * presence, diagnostics and sync. onCreate handles deep links, captures notification extras,
 * requests any missing permissions under the external-activity guard and renders content driven by
 * the settings flow. onUserLeaveHint and onPause lock the session at most once per foreground
 * loss, and onStart clears that latch and launches refresh work. lockedForForegroundLoss and
 * permissionRequestInFlight are shared between callbacks, and the guard begun in onCreate is
 * completed either in onStart or in onRequestPermissionsResult.
 */
package com.evterio.comm.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.evterio.comm.core.design.InRangeTheme
import com.evterio.comm.core.diagnostics.RuntimeDiagnosticUploader
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.presence.PresenceManager
import com.evterio.comm.core.push.CommsPushTokenRegistrar
import com.evterio.comm.core.runtime.LiveRuntimeManager
import com.evterio.comm.core.security.ExternalActivityGuard
import com.evterio.comm.core.security.ScreenshotProtectionController
import com.evterio.comm.data.repository.SupabaseBootstrapper
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.domain.repository.AuthRepository
import com.evterio.comm.domain.repository.RealtimeConnectionManager
import com.evterio.comm.domain.repository.SettingsRepository
import dagger.hilt.android.AndroidEntryPoint
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.handleDeeplinks
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    @Inject
    lateinit var auth: AuthRepository

    @Inject
    lateinit var bootstrapper: SupabaseBootstrapper

    @Inject
    lateinit var supabase: SupabaseClient

    @Inject
    lateinit var diagnostics: SafeDiagnostics

    @Inject
    lateinit var runtimeDiagnostics: RuntimeDiagnosticUploader

    @Inject
    lateinit var liveRuntime: LiveRuntimeManager

    @Inject
    lateinit var pushTokens: CommsPushTokenRegistrar

    @Inject
    lateinit var settings: SettingsRepository

    @Inject
    lateinit var presence: PresenceManager

    @Inject
    lateinit var realtime: RealtimeConnectionManager

    @Inject
    lateinit var externalActivityGuard: ExternalActivityGuard

    /**
     * Set by the first lock after leaving the foreground and cleared in onStart and onResume, so
     * onUserLeaveHint followed by onPause calls auth.lock only once.
     */
    private var lockedForForegroundLoss = false
    /**
     * True from the permission request in onCreate until a result with code 2100 arrives; while it
     * is true, onStart does not complete the guard.
     */
    private var permissionRequestInFlight = false

    /**
     * Compose state, so the UI recomposes when a notification target arrives; only this class
     * writes it, and callers clear it through consumeNotificationTarget.
     */
    var notificationDestination by mutableStateOf<String?>(null)
        private set
    var notificationChannelId by mutableStateOf<String?>(null)
        private set
    var notificationMessageId by mutableStateOf<String?>(null)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any content is shown, so the window stays protected until the SideEffect
        // below applies the screenshotProtection setting.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // A failing deep link is recorded instead of thrown, so onCreate still finishes.
        runCatching { supabase.handleDeeplinks(intent) }
            .onFailure { diagnostics.recordException("deeplink_on_create", it) }
        captureNotificationTarget(intent)
        // Lists only ungranted permissions, and asks for POST_NOTIFICATIONS only on TIRAMISU or
        // later. Example: audio already granted on API 34 without notification access gives a
        // one-item list.
        val requests = buildList {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                add(Manifest.permission.RECORD_AUDIO)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        if (requests.isNotEmpty()) {
            permissionRequestInFlight = true
            // The guard is begun before the system dialog, so the pause it causes is treated as
            // expected and does not lock. The 2100 request code must match the check in
            // onRequestPermissionsResult.
            externalActivityGuard.begin(120_000L)
            requestPermissions(requests.toTypedArray(), 2100)
        }
        diagnostics.record("lifecycle", "MainActivity created")
        diagnostics.record("calls", "call UI absent in reset baseline")
        setContent {
            // Starts from a default Settings() until the repository emits. SideEffect runs after
            // each recomposition, applying screenshotProtection and always clearing
            // keep-screen-on.
            val settingsState by settings.settings.collectAsState(initial = Settings())
            SideEffect {
                if (settingsState.screenshotProtection) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            InRangeTheme(settingsState.appearance) {
                MainContent()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets consumeNotificationTarget strip extras from the intent
        // that was just captured.
        setIntent(intent)
        runCatching { supabase.handleDeeplinks(intent) }
            .onFailure { diagnostics.recordException("deeplink_on_new_intent", it) }
        captureNotificationTarget(intent)
    }

    private fun captureNotificationTarget(intent: Intent?) {
        // Each field is overwritten even with null, so a new intent without these extras drops any
        // pending target. open_call_id is removed without being read.
        notificationDestination = intent?.getStringExtra("open_destination")
        notificationChannelId = intent?.getStringExtra("open_channel_id")
        notificationMessageId = intent?.getStringExtra("open_message_id")
        intent?.removeExtra("open_call_id")
    }

    /**
     * Clears both the state and the stored intent's extras, so the same target is not captured
     * again from getIntent.
     */
    fun consumeNotificationTarget() {
        notificationDestination = null
        notificationChannelId = null
        notificationMessageId = null
        getIntent()?.removeExtra("open_destination")
        getIntent()?.removeExtra("open_channel_id")
        getIntent()?.removeExtra("open_message_id")
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        lockForForegroundLoss("user_leave")
    }

    override fun onPause() {
        // Protection is forced on whenever the activity pauses, regardless of the setting; onStart
        // and onResume restore the user's choice.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        lockForForegroundLoss("pause")
        super.onPause()
    }

    // Locks the session once per foreground loss, unless an expected external activity is in progress.
    private fun lockForForegroundLoss(source: String) {
        // Configuration changes and expected external activities never lock, and the latch stops a
        // second lock before the next onStart.
        if (!isChangingConfigurations && !externalActivityGuard.isExpected() && !lockedForForegroundLoss) {
            lockedForForegroundLoss = true
            auth.lock()
            diagnostics.record("app_lock", "foreground focus lost source=$source")
        }
    }

    override fun onStop() {
        super.onStop()
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Failures here are discarded without being recorded.
        lifecycleScope.launch { runCatching { presence.enforceIncognito() } }
        diagnostics.record("lifecycle", "background")
    }

    override fun onStart() {
        super.onStart()
        // Re-arms locking for the next loss of foreground.
        lockedForForegroundLoss = false
        diagnostics.record("lifecycle", "foreground")
        // The four tasks run one after another in a single coroutine. Each is wrapped separately,
        // so a failure is recorded and the remaining tasks still run.
        lifecycleScope.launch {
            runCatching { liveRuntime.refresh() }
                .onFailure { diagnostics.recordException("foreground_live_runtime", it) }
            runCatching { runtimeDiagnostics.flushLatestCrash() }
                .onFailure { diagnostics.recordException("foreground_crash_flush", it) }
            runCatching { runtimeDiagnostics.uploadVersionHeartbeat() }
                .onFailure { diagnostics.recordException("foreground_version_heartbeat", it) }
            runCatching { pushTokens.refreshCurrentToken() }
                .onFailure { diagnostics.recordException("foreground_push_registration", it) }
        }
        // Returning from an expected external activity completes the guard here. During a
        // permission request, completion is left to onRequestPermissionsResult.
        if (externalActivityGuard.isExpected() && !permissionRequestInFlight) {
            externalActivityGuard.complete()
        }
        lifecycleScope.launch {
            runCatching {
                // Takes one snapshot of the settings. The inner runCatching calls swallow presence
                // failures so the flag is still restored. The outer one records a failure to read
                // the settings.
                val current = settings.settings.first()
                runCatching { presence.syncPrivacy(current) }
                runCatching { presence.enforceIncognito() }
                if (current.screenshotProtection) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }.onFailure { diagnostics.recordException("foreground_settings_restore", it) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-arms locking even when the activity was paused without being stopped.
        lockedForForegroundLoss = false
        lifecycleScope.launch {
            runCatching {
                ScreenshotProtectionController().setProtected(this@MainActivity, settings.settings.first().screenshotProtection)
            }.onFailure { diagnostics.recordException("resume_settings_restore", it) }
        }
        lifecycleScope.launch {
            // Suspends once so onResume returns before resumeForeground starts.
            yield()
            runCatching { bootstrapper.resumeForeground() }
                .onFailure { diagnostics.recordException("foreground_sync", it) }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the code used in onCreate clears the in-flight flag and completes the guard.
        if (requestCode == 2100) {
            permissionRequestInFlight = false
            externalActivityGuard.complete()
        }
    }
}
