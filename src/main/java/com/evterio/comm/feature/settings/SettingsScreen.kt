/*
 * Builds the settings hub from several SettingsViewModel flows. Each flow is collected once at the
 * top, and every control writes back through a model call or leaves through nav. Navigation rows
 * only call navigate with fixed route strings. The sections below them read fields of the current
 * Settings snapshot to decide which chip or label is active. The only local state is the reset
 * confirmation flag, which gates a dialog drawn outside the scrolling column.
 */
package com.evterio.comm.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Outbox
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sos
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.core.design.TacticalField
import com.evterio.comm.core.design.TacticalFilterChip
import com.evterio.comm.domain.model.AppAppearance
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.model.NotificationPrivacy
import com.evterio.comm.domain.model.PanicGesture
import com.evterio.comm.domain.model.PrivacyRevealMethod
import com.evterio.comm.domain.model.Settings

/**
 * The settings hub: one row per sub-screen, then the settings that have no screen of their own
 * (appearance, wallpaper, home page, biometric unlock, privacy gestures, lockdown, backend link,
 * identity reset). Every change goes straight through SettingsViewModel.
 */
@Composable
fun SettingsScreen(nav: NavController, model: SettingsViewModel = hiltViewModel()) {
    // Each delegated read makes the whole screen recompose when that flow emits.
    val settings by model.settings.collectAsState()
    val identity by model.identity.collectAsState()
    val backend by model.backend.collectAsState()
    val reconnecting by model.reconnecting.collectAsState()
    val homePage by model.homePage.collectAsState()
    // Passed on as State objects, which is the form UpdateSectionContent reads.
    val availableRelease = model.availableRelease.collectAsState()
    val lastUpdateCheck = model.lastUpdateCheck.collectAsState()
    val updateMessage = model.updateMessage.collectAsState()
    val updateBusy = model.updateBusy.collectAsState()
    // Kept with remember and not rememberSaveable, so an open confirmation is lost on a
    // configuration change such as rotation.
    var confirmReset by remember { mutableStateOf(false) }

    // verticalScroll comes before both paddings, so the padding belongs to the scrolled content
    // and scrolls with it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("SETTINGS", style = MaterialTheme.typography.headlineMedium)
        // The callsign line appears only after an identity has been emitted. Before that the
        // header stands alone.
        identity?.let {
            Text(
                "${it.callsign} · ${it.deviceName}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        NotificationSection("SCREENS") {
            // Each route string must match a destination registered in the nav graph, or navigate
            // throws. An empty third argument leaves the row without a value label.
            TacticalField(Icons.Filled.Notifications, "NOTIFICATIONS & CALLS", "") { nav.navigate("notificationSettings") }
            // The value shown is the label of the default disappearing timer, read from the same
            // snapshot the chats screen edits.
            TacticalField(Icons.Filled.Email, "CHATS", settings.defaultDisappearingTimer.label) { nav.navigate("chatSettingsGlobal") }
            TacticalField(Icons.Filled.Outbox, "OFFLINE QUEUE", "") { nav.navigate("queue") }
            TacticalField(Icons.Filled.Lock, "APP LOCK", settings.lockMethod.label) { nav.navigate("appLock") }
            TacticalField(Icons.Filled.Warning, "PANIC LOCK", "") { nav.navigate("panicSettings") }
            TacticalField(Icons.Filled.Sos, "EMERGENCY", "") { nav.navigate("emergency") }
            TacticalField(Icons.Filled.Share, "CROSS-APP ALERTS", "") { nav.navigate("crossAppAlertsSettings") }
            TacticalField(Icons.Filled.Phone, "DEVICES", "") { nav.navigate("devices") }
            TacticalField(Icons.Filled.Refresh, "HISTORY LINK", "") { nav.navigate("historyLink") }
            TacticalField(Icons.Filled.Build, "DIAGNOSTICS", "") { nav.navigate("diagnostics") }
            TacticalField(Icons.Filled.Edit, "FEEDBACK", "") { nav.navigate("feedback") }
            TacticalField(Icons.Filled.Info, "ABOUT", "") { nav.navigate("about") }
        }

        NotificationSection("APPEARANCE") {
            AppAppearance.entries.forEach { appearance ->
                TacticalFilterChip(settings.appearance == appearance, appearance.label) {
                    // Writes a copy of the current snapshot with only appearance changed. The chip
                    // highlight moves once the settings flow emits the saved value.
                    model.update(settings.copy(appearance = appearance))
                }
            }
            AppWallpaperSetting()
            // The preference is per account, so the switch waits until an identity is known.
            if (homePage.ready) {
                // The toggle hands over the new Boolean, which goes straight to the model.
                NotificationToggle("Home page", homePage.enabled) { model.setHomePageEnabled(it) }
            }
        }

        NotificationSection("UNLOCK") {
            BiometricSetting()
        }

        NotificationSection("PRIVACY GESTURES") {
            Text("Hide", style = MaterialTheme.typography.labelMedium)
            // Custom is not offered here: it becomes the choice only once a drawn gesture is
            // saved through the enrollment screen.
            PanicGesture.entries.filter { it != PanicGesture.Custom }.forEach { gesture ->
                TacticalFilterChip(settings.panicActivationGesture == gesture, gesture.label) {
                    // Hide choices go through a dedicated model call instead of update with a
                    // copy.
                    model.selectActivationGesture(gesture)
                }
            }
            // The last path segment is the only difference between this enrollment route and the
            // reveal one below.
            TacticalField(Icons.Filled.Face, "DRAW CUSTOM HIDE GESTURE", "") { nav.navigate("privacyGesture/activate") }
            Text("Reveal", style = MaterialTheme.typography.labelMedium)
            // Same list and filter as the hide chips, but highlighted against
            // panicDeactivationGesture.
            PanicGesture.entries.filter { it != PanicGesture.Custom }.forEach { gesture ->
                TacticalFilterChip(settings.panicDeactivationGesture == gesture, gesture.label) {
                    model.selectRevealGesture(gesture)
                }
            }
            TacticalField(Icons.Filled.Face, "DRAW CUSTOM REVEAL GESTURE", "") { nav.navigate("privacyGesture/reveal") }
            Text("Reveal access", style = MaterialTheme.typography.labelMedium)
            // Every reveal method is offered; none is filtered out.
            PrivacyRevealMethod.entries.forEach { method ->
                TacticalFilterChip(settings.privacyRevealMethod == method, method.label) {
                    model.selectPrivacyAccess(method)
                }
            }
        }

        NotificationSection("PRIVACY LOCKDOWN") {
            Text(
                "Screenshot protection, hidden online status, no read receipts, 24-hour disappearing messages and generic notifications, in one step.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Recomputed on each recomposition from the current snapshot, so the label flips as
            // soon as the settings flow reflects the preset.
            val lockdownActive = settings.lockdownApplied()
            // There is no enabled argument, so the button stays clickable when the preset is
            // already active; only its label changes. The label factory is invoked with the
            // button's row scope as receiver.
            Button(
                onClick = EnablePrivacyLockdownAction(model),
                modifier = Modifier.fillMaxWidth(),
                content = { LockdownButtonLabel(lockdownActive)(this) }
            )
        }

        NotificationSection("APP UPDATES") {
            // The State objects are handed over unread, so their values are read inside the
            // returned content. The content is then invoked with this section's receiver scope.
            UpdateSectionContent(availableRelease, model, lastUpdateCheck, updateMessage, updateBusy)(this)
        }

        NotificationSection("BACKEND") {
            // Authentication decides both the wording and the colour: realtime state name when
            // connected, session status otherwise.
            Text(
                if (backend.authenticated) "CONNECTED · ${backend.realtimeState.name}" else "OFFLINE · ${backend.sessionStatus}",
                color = if (backend.authenticated) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
            )
            // The error text and its clear button appear together and only while lastError is
            // non-null.
            backend.lastError?.let { error ->
                Text(error, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = { model.clearSafeError() }) { Text("CLEAR ERROR") }
            }
            // Disabled while reconnecting is true, which prevents overlapping reconnect calls from
            // this button.
            OutlinedButton(
                onClick = { model.reconnect() },
                enabled = !reconnecting,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (reconnecting) "RECONNECTING…" else "RECONNECT") }
        }

        NotificationSection("IDENTITY") {
            Text(
                "Replaces this device's identity keys with new ones and registers them again.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // This only raises the flag; the reset itself runs from the dialog's confirm button.
            OutlinedButton(onClick = { confirmReset = true }, modifier = Modifier.fillMaxWidth()) {
                Text("RESET IDENTITY", color = MaterialTheme.colorScheme.error)
            }
        }
    }

    // Drawn outside the Column as a dialog window, so it shows over the screen whatever the scroll
    // position.
    if (confirmReset) {
        // Back or an outside tap clears the flag without resetting. Confirm clears the flag before
        // calling resetIdentity, so the dialog closes even while the reset is still running.
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("Reset identity?") },
            text = { Text("Contacts will see new key fingerprints and may need to verify this device again.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    model.resetIdentity()
                }) { Text("RESET") }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("CANCEL") } },
        )
    }
}

/**
 * True when every value enablePrivacyLockdown writes is already in place, so the button shows the
 * preset as active instead of offering it again.
 */
private fun Settings.lockdownApplied(): Boolean =
    screenshotProtection &&
        !onlineStatus &&
        !readReceipts &&
        defaultDisappearingTimer == DestructTimer.Hours24 &&
        notificationPrivacy == NotificationPrivacy.Generic
