/*
 * Renders the notification and call settings page as a scrolling column of cards, each built by
 * NotificationSection and filled with NotificationToggle rows, radio lists or helper text. The
 * screen reads one settings snapshot from the view model's state flow. Each change writes back a
 * full copy of that snapshot with a single field replaced, through model.update. Master switches
 * control whether their dependent toggles are enabled, but the dependent values stay as stored
 * while the master is off. A final card opens the platform's notification settings page for this
 * app.
 */
package com.evterio.comm.feature.settings

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.domain.model.CallScreenAwake
import com.evterio.comm.domain.model.NotificationPrivacy

/**
 * The view model defaults to the Hilt-provided instance from hiltViewModel, so callers normally
 * pass only the NavController.
 */
@Composable
fun NotificationSettingsScreen(nav: NavController, model: SettingsViewModel = hiltViewModel()) {
    // Collected as state so that each new value emitted by model.settings recomposes the screen.
    // Every copy() below starts from the snapshot read in the latest composition.
    val settings by model.settings.collectAsState()
    // Read during composition because LocalContext is only reachable in composable scope. The
    // system button's click lambda later uses it for packageName and startActivity.
    val context = LocalContext.current

    // verticalScroll lets the long list of cards scroll. navigationBarsPadding keeps the last card
    // clear of the system navigation bar before the 14dp content padding is applied.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("NOTIFICATIONS & CALLS", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Message, group, call and Story alerts plus active-call display behavior. Audio continuity is independent of screen-awake settings.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // The DND toggle passes no enabled argument, so it is always interactive. The helper text
        // below picks one of two strings from its current value.
        NotificationSection("DO NOT DISTURB") {
            NotificationToggle(
                "Silence Comms",
                settings.doNotDisturb
            ) { model.update(settings.copy(doNotDisturb = it)) }
            Text(
                if (settings.doNotDisturb) {
                    "DND is on. Alerts still arrive, but Comms will not ring or vibrate."
                } else {
                    "Silence notification and incoming-call alert sounds/vibration without hiding or disabling delivery."
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // "Messages enabled" acts as the master switch. While it is false, the five toggles after
        // it render disabled, with a dimmed label and no row or switch input. Their stored values
        // are kept, so turning the master back on shows them unchanged.
        NotificationSection("MESSAGE NOTIFICATIONS") {
            NotificationToggle(
                "Messages enabled",
                settings.messageNotifications
            ) { model.update(settings.copy(messageNotifications = it)) }
            NotificationToggle(
                "Show sender",
                settings.showNotificationSender,
                enabled = settings.messageNotifications
            ) { model.update(settings.copy(showNotificationSender = it)) }
            NotificationToggle(
                "Show message preview",
                settings.showMessagePreview,
                enabled = settings.messageNotifications
            ) { model.update(settings.copy(showMessagePreview = it)) }
            NotificationToggle(
                "Sound",
                settings.messageSound,
                enabled = settings.messageNotifications
            ) { model.update(settings.copy(messageSound = it)) }
            NotificationToggle(
                "Vibration",
                settings.messageVibration,
                enabled = settings.messageNotifications
            ) { model.update(settings.copy(messageVibration = it)) }
            NotificationToggle(
                "High-priority notifications",
                settings.messageHighPriority,
                enabled = settings.messageNotifications
            ) { model.update(settings.copy(messageHighPriority = it)) }
        }

        // Same master and dependent pattern as the message section, keyed on groupNotifications.
        NotificationSection("GROUP NOTIFICATIONS") {
            NotificationToggle(
                "Group notifications",
                settings.groupNotifications
            ) { model.update(settings.copy(groupNotifications = it)) }
            NotificationToggle(
                "Show group name",
                settings.showGroupName,
                enabled = settings.groupNotifications
            ) { model.update(settings.copy(showGroupName = it)) }
            NotificationToggle(
                "Preview",
                settings.groupPreview,
                enabled = settings.groupNotifications
            ) { model.update(settings.copy(groupPreview = it)) }
            NotificationToggle(
                "Sound",
                settings.groupSound,
                enabled = settings.groupNotifications
            ) { model.update(settings.copy(groupSound = it)) }
            NotificationToggle(
                "Vibration",
                settings.groupVibration,
                enabled = settings.groupNotifications
            ) { model.update(settings.copy(groupVibration = it)) }
            NotificationToggle(
                "High priority",
                settings.groupHighPriority,
                enabled = settings.groupNotifications
            ) { model.update(settings.copy(groupHighPriority = it)) }
        }

        NotificationSection("CALLS") {
            NotificationToggle(
                "Incoming voice calls",
                settings.voiceCallNotifications
            ) { model.update(settings.copy(voiceCallNotifications = it)) }
            NotificationToggle(
                "Incoming video calls",
                settings.videoCallNotifications
            ) { model.update(settings.copy(videoCallNotifications = it)) }
            // The shared call controls stay enabled while either call type is on. For example,
            // voice false and video true gives true; only both false disables ringtone, vibration
            // and full-screen.
            val callAlertsEnabled = settings.voiceCallNotifications || settings.videoCallNotifications
            NotificationToggle(
                "Ringtone",
                settings.callRingtone,
                enabled = callAlertsEnabled
            ) { model.update(settings.copy(callRingtone = it)) }
            NotificationToggle(
                "Vibration",
                settings.callVibration,
                enabled = callAlertsEnabled
            ) { model.update(settings.copy(callVibration = it)) }
            NotificationToggle(
                "Full-screen incoming-call UI where permitted",
                settings.callFullScreen,
                enabled = callAlertsEnabled
            ) { model.update(settings.copy(callFullScreen = it)) }

            HorizontalDivider()
            Text("KEEP SCREEN AWAKE", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            // One radio row per CallScreenAwake entry, in the enum's declaration order. The
            // selected entry is found by equality with settings.callScreenAwake.
            CallScreenAwake.entries.forEach { awake ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The row click and the RadioButton's onClick write the same value, so
                            // a tap anywhere on the row selects the entry. Tapping the already
                            // selected entry still calls update, with an unchanged copy.
                            model.update(settings.copy(callScreenAwake = awake))
                        }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = settings.callScreenAwake == awake,
                        onClick = {
                            model.update(settings.copy(callScreenAwake = awake))
                        }
                    )
                    Spacer(Modifier.width(6.dp))
                    // weight(1f) gives the label column all the width left after the radio button
                    // and spacer.
                    Column(Modifier.weight(1f)) {
                        Text(awake.label)
                        // Only the Recommended entry gets the extra description line.
                        if (awake == CallScreenAwake.Recommended) {
                            Text(
                                "Voice can sleep normally; visible video stays awake.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
            Text(
                "This controls the display only. Microphone, audio and WebRTC must continue when the display is off in every mode.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // Story alerts are stored in the updateNotifications, updateSound and updateVibration
        // fields. The first one gates whether the other two are enabled.
        NotificationSection("STORIES") {
            NotificationToggle(
                "New contact Story alerts",
                settings.updateNotifications
            ) { model.update(settings.copy(updateNotifications = it)) }
            NotificationToggle(
                "Sound",
                settings.updateSound,
                enabled = settings.updateNotifications
            ) { model.update(settings.copy(updateSound = it)) }
            NotificationToggle(
                "Vibration",
                settings.updateVibration,
                enabled = settings.updateNotifications
            ) { model.update(settings.copy(updateVibration = it)) }
            Text(
                "Alert Center Story entries remain independent and are not deleted by turning off system Story notifications.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        NotificationSection("PRIVACY") {
            // Same row-plus-radio pattern as the screen-awake list, driven by NotificationPrivacy
            // entries. Nothing here is gated by another setting.
            NotificationPrivacy.entries.forEach { privacy ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            model.update(settings.copy(notificationPrivacy = privacy))
                        }
                        .padding(vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = settings.notificationPrivacy == privacy,
                        onClick = {
                            model.update(settings.copy(notificationPrivacy = privacy))
                        }
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(privacy.label)
                }
            }
            Text(
                "Android's own lock-screen privacy setting can hide even more content than the choice above.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        NotificationSection("SYSTEM") {
            OutlinedButton(
                {
                    // ACTION_APP_NOTIFICATION_SETTINGS with EXTRA_APP_PACKAGE set to this app's
                    // package name asks the platform to open this app's own notification page
                    // rather than the global list.
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                        Settings.EXTRA_APP_PACKAGE, context.packageName
                    )
                    // runCatching discards any exception from startActivity, such as
                    // ActivityNotFoundException when nothing handles the intent. In that case the
                    // tap simply does nothing instead of crashing the screen.
                    runCatching { context.startActivity(intent) }
                },
                Modifier.fillMaxWidth()
            ) { Text("Open Android notification settings") }
            Text(
                "Use Android settings for per-channel overrides and lock-screen visibility. The Comms DND switch above controls Comms alert sound and vibration.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Wraps a section in a Card with a primary-colored title. The content lambda has ColumnScope as
 * its receiver, so callers can use column modifiers such as weight, and each child gets the 4dp
 * vertical spacing. The title is emitted before content(), so it always heads the card.
 */
@Composable
internal fun NotificationSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            content = {
                Text(title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                content()
            }
        )
    }
}

/**
 * Shows one labeled switch row in which both the row and the Switch flip the value through
 * onChange. The helper never stores state itself: the caller must feed the new value back in as
 * checked, or the switch snaps back on the next recomposition. When enabled is false, the row's
 * click handling and the Switch are both disabled, and the label is dimmed to onSurfaceVariant.
 */
@Composable
internal fun NotificationToggle(
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled) { onChange(!checked) }
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            label,
            Modifier.weight(1f),
            color = if (enabled) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            }
        )
        // onChange is handed straight to the Switch, so a tap on the switch and a tap on the row
        // reach the caller identically.
        Switch(checked, onChange, enabled = enabled)
    }
}
