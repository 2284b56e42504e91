/*
 * Backs the settings screen by turning stored settings, local identity, outbox count and backend
 * status into StateFlows that stay shared while subscribed, plus mutable flags for update,
 * reconnect and repair work in progress. Each settings change is written through the repository
 * first and then passed on to presence and notification-channel syncing. Gesture and
 * privacy-access choices go through one mutex that re-reads the latest stored settings before
 * writing. Update checks keep their last-check time in shared preferences. The report call turns
 * backend, push and outbox state into labelled rows for the diagnostics text.
 */
package com.evterio.comm.feature.settings

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.navigation.HomePagePreference
import com.evterio.comm.core.navigation.HomePagePreferenceState
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter
import com.evterio.comm.core.presence.PresenceManager
import com.evterio.comm.core.push.CommsPushHealthProbe
import com.evterio.comm.core.push.CommsPushTokenRegistrar
import com.evterio.comm.core.push.PushRuntimeState
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.core.update.AppRelease
import com.evterio.comm.core.update.AppUpdateManager
import com.evterio.comm.core.update.UpdateAction
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.model.NotificationPrivacy
import com.evterio.comm.domain.model.PanicGesture
import com.evterio.comm.domain.model.PrivacyRevealMethod
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.domain.repository.BackendStatus
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import com.evterio.comm.domain.repository.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.DateFormat
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val repo: SettingsRepository,
    private val identityManager: LocalIdentityManager,
    outbox: OutboxMessageDao,
    private val remote: RemoteMessagingRepository,
    private val presence: PresenceManager,
    private val updateManager: AppUpdateManager,
    private val diagnostics: SafeDiagnostics,
    private val pushTokens: CommsPushTokenRegistrar,
    private val pushHealth: CommsPushHealthProbe,
    private val pushRuntimeState: PushRuntimeState,
    private val notificationCenter: AnonIncogNotificationCenter,
    private val homePagePreference: HomePagePreference,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /** Current settings, shared while the screen is subscribed. */
    val settings = repo.settings.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Settings())

    /** Local identity, or null until one is available. */
    val identity = identityManager.identity.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Queued-outbox count for the diagnostics line. */
    val outboxCount = outbox.count()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /** Live backend link status. */
    val backend = remote.status
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), BackendStatus())

    /**
     * Set true by reconnect() only while it waits on reconnectBackend, then set back to false.
     */
    val reconnecting = MutableStateFlow(false)
    /**
     * Shared guard for checkForUpdates and installUpdate: each returns early while it is true, so
     * a check and an install never call the update manager at the same time from this view model.
     */
    val updateBusy = MutableStateFlow(false)
    val updateMessage = MutableStateFlow<String?>(null)
    val availableRelease = MutableStateFlow<AppRelease?>(null)
    private val updatePreferences = context.getSharedPreferences("anonincog_app_update", Context.MODE_PRIVATE)
    /**
     * A stored 0 means no check has happened yet, so takeIf turns it into null and diagnosticTime
     * shows "NEVER"; any positive millisecond value passes through unchanged.
     */
    val lastUpdateCheck = MutableStateFlow(updatePreferences.getLong("last_check", 0L).takeIf { it > 0L })
    val diagnosticEntries = diagnostics.entries
    val pushRuntime = pushRuntimeState.state
    /**
     * Guard for repairBackgroundNotifications, reset in its finally block so a thrown error cannot
     * leave it stuck at true.
     */
    val notificationRepairing = MutableStateFlow(false)
    val homePage: StateFlow<HomePagePreferenceState> = homePagePreference.state

    /**
     * The gesture choices each copy the stored settings and write them whole; taken one after the
     * other from the latest stored value, so two choices made back to back both stay.
     */
    private val gestureWrites = Mutex()

    /**
     * The two launches run independently, with no order between the health refresh and the channel
     * sync.
     */
    init {
        // Refresh push health and notification channels each time the settings screen is opened.
        viewModelScope.launch { pushHealth.refresh() }
        // Reads repo.settings.first() instead of settings.value, because before anything collects
        // the stateIn flow its value is still the default Settings().
        viewModelScope.launch {
            notificationCenter.syncChannels(repo.settings.first())
        }
    }

    fun setHomePageEnabled(enabled: Boolean) {
        homePagePreference.setEnabled(enabled)
    }

    /**
     * Order matters: the normalized copy is stored first, then presence gets the privacy settings
     * and incognito is enforced, and the notification channels are rebuilt last from the same
     * copy.
     */
    fun update(value: Settings) = viewModelScope.launch {
        // onlineStatus is forced off on every save, whatever the caller passes, and that
        // normalized copy is what presence and the notification channels receive.
        val normalized = value.copy(onlineStatus = false)
        repo.update(normalized)
        presence.syncPrivacy(normalized)
        presence.enforceIncognito()
        notificationCenter.syncChannels(normalized)
    }

    /**
     * Sets both the single gesture and the gesture set, so the set always holds exactly the chosen
     * gesture. The lock covers only the read and the write; presence is synced outside it with the
     * copy that was written.
     */
    fun selectActivationGesture(gesture: PanicGesture) = viewModelScope.launch {
        val updated = gestureWrites.withLock {
            repo.settings.first().copy(panicActivationGesture = gesture, panicActivationGestures = setOf(gesture)).also { repo.update(it) }
        }
        presence.syncPrivacy(updated)
    }

    fun selectRevealGesture(gesture: PanicGesture) = viewModelScope.launch {
        val updated = gestureWrites.withLock {
            repo.settings.first().copy(panicDeactivationGesture = gesture, panicDeactivationGestures = setOf(gesture)).also { repo.update(it) }
        }
        presence.syncPrivacy(updated)
    }

    /**
     * Uses the same mutex as the gesture choices because it also rewrites the whole settings
     * object from a fresh read.
     */
    fun selectPrivacyAccess(method: PrivacyRevealMethod) = viewModelScope.launch {
        val updated = gestureWrites.withLock {
            repo.settings.first().copy(privacyRevealMethod = method).also { repo.update(it) }
        }
        presence.syncPrivacy(updated)
    }

    /** Applies the hardened privacy preset in one step. */
    fun enablePrivacyLockdown() = viewModelScope.launch {
        // Copies the cached settings.value and changes only these five fields; every other field
        // keeps its current value.
        val updated = settings.value.copy(
            screenshotProtection = true,
            onlineStatus = false,
            defaultDisappearingTimer = DestructTimer.Hours24,
            readReceipts = false,
            notificationPrivacy = NotificationPrivacy.Generic,
        )
        repo.update(updated)
        presence.syncPrivacy(updated)
        notificationCenter.syncChannels(updated)
    }

    /**
     * Returns early while another check or install is running. The message is cleared first, so an
     * UpdateAction outside the two handled cases leaves it null.
     */
    fun checkForUpdates() = viewModelScope.launch {
        if (updateBusy.value) return@launch
        updateBusy.value = true
        updateMessage.value = null
        when (val result = updateManager.check()) {
            is RemoteResult.Success -> when (val action = result.value) {
                UpdateAction.Current -> {
                    availableRelease.value = null
                    updateMessage.value = "You’re up to date"
                }
                is UpdateAction.Available -> {
                    availableRelease.value = action.release
                    updateMessage.value = "Version ${action.release.versionName} is ready"
                }
                else -> Unit
            }
            is RemoteResult.Failure -> updateMessage.value = result.message.ifBlank { "Could not check for updates" }
        }
        // The time is stored whatever the outcome, failures included; apply() writes the
        // preference asynchronously.
        val checkedAt = System.currentTimeMillis()
        lastUpdateCheck.value = checkedAt
        updatePreferences.edit().putLong("last_check", checkedAt).apply()
        updateBusy.value = false
    }

    fun installUpdate() = viewModelScope.launch {
        // With no known release, this launches a check and returns at once. The check runs in its
        // own coroutine, so the user has to tap again after availableRelease is filled.
        val release = availableRelease.value ?: run {
            checkForUpdates()
            return@launch
        }
        // The busy check comes after the release lookup, so calling without a release still starts
        // a check, and that check is itself ignored if busy.
        if (updateBusy.value) return@launch
        updateBusy.value = true
        when (val result = updateManager.downloadAndInstall(release)) {
            is RemoteResult.Success -> when (val action = result.value) {
                is UpdateAction.InstallerPermissionRequired ->
                    updateMessage.value = "Update downloaded and verified. Allow installs for AnonIncog Comms, then tap Update again"
                // Messages are set only for these two actions; any other successful action leaves
                // the previous message as it is.
                UpdateAction.InstallerOpened ->
                    updateMessage.value = "Update installation started"
                else -> Unit
            }
            is RemoteResult.Failure -> updateMessage.value = result.message.ifBlank { "Could not install the update" }
        }
        updateBusy.value = false
    }

    fun reconnect() = viewModelScope.launch {
        reconnecting.value = true
        remote.reconnectBackend()
        reconnecting.value = false
    }

    /**
     * Ignored while a repair is already running.
     */
    fun repairBackgroundNotifications() = viewModelScope.launch {
        if (notificationRepairing.value) return@launch
        notificationRepairing.value = true
        try {
            val s = backend.value
            // Reconnects only when the last known status is unauthenticated or unregistered;
            // otherwise it goes straight to the channel and token steps.
            if (!s.authenticated || !s.deviceRegistered) remote.reconnectBackend()
            notificationCenter.syncChannels(settings.value)
            // The token refresh comes before the health probe, so the probe runs after the current
            // token has been re-sent.
            pushTokens.refreshCurrentToken()
            pushHealth.refresh()
        } finally {
            notificationRepairing.value = false
        }
    }

    /**
     * Null gives "NEVER"; otherwise the millisecond time is formatted with a short date and a
     * medium time in the default locale.
     */
    fun diagnosticTime(value: Long?): String =
        value?.let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(it)) } ?: "NEVER"

    /** Clears the last safe backend error. */
    fun clearSafeError() = remote.clearSafeError()

    /** Resets the local identity, creates a new one and reconnects. */
    fun resetIdentity() = viewModelScope.launch {
        // Reset first, then getOrCreate builds a fresh identity, and only then is the backend
        // reconnected so it uses the new one.
        identityManager.reset()
        identityManager.getOrCreate()
        remote.reconnectBackend()
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so on older releases the status
     * is always "ALLOWED".
     */
    fun notificationStatus(): String =
        if (Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) "ALLOWED" else "NOT ALLOWED"

    fun clearDiagnostics() = diagnostics.clear()

    /** Builds a diagnostic report from backend, push and outbox status. */
    fun report(): String {
        // The backend state is read once here, while pushRuntime.value is read again for each push
        // row. The app version row is a fixed string.
        val state = backend.value
        return diagnostics.report(listOf(
            "App version" to "0.9.53 (195)",
            "Backend connection" to if (state.authenticated) "CONNECTED" else "OFFLINE",
            "Realtime" to state.realtimeState.name,
            "Device registration" to if (state.deviceRegistered) "REGISTERED" else "NOT REGISTERED",
            "Notification permission" to notificationStatus(),
            "Firebase client" to if (pushRuntime.value.firebaseClientReady) "READY" else "MISSING · REALTIME FALLBACK AVAILABLE",
            "Device push token" to if (pushRuntime.value.tokenRegistered) "REGISTERED" else "NOT REGISTERED",
            "Push backend" to if (pushRuntime.value.backendReady) "READY" else "NOT CONFIGURED",
            "Last push wake" to diagnosticTime(pushRuntime.value.lastWakeAt),
            "Last notification sync" to diagnosticTime(pushRuntime.value.lastSyncAt),
            "Outbox" to outboxCount.value.toString(),
            "Last safe backend error" to (state.lastError ?: "NONE"),
        ))
    }
}
