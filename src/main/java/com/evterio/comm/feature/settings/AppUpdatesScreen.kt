/*
 * Shows the app's update status and lets the user check for or install a release, driven entirely
 * by state flows on SettingsViewModel. A check starts as soon as the screen is shown. The busy
 * flag, message, available release and last-check time are re-read on every recomposition. One
 * button either checks again or installs, depending on whether a release is known.
 */
package com.evterio.comm.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import java.text.DateFormat
import java.util.Date

@Composable
fun AppUpdatesScreen(nav: NavController, vm: SettingsViewModel = hiltViewModel()) {
    // Each flow is collected as Compose state, so any emission from the view model recomposes the
    // screen.
    val updateBusy by vm.updateBusy.collectAsState()
    val updateMessage by vm.updateMessage.collectAsState()
    val release by vm.availableRelease.collectAsState()
    val checkedAt by vm.lastUpdateCheck.collectAsState()

    // Keyed on Unit, so the check runs once when the screen enters composition, not on every
    // recomposition; navigating away and back starts a fresh check.
    LaunchedEffect(Unit) {
        vm.checkForUpdates()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("APP UPDATES", style = MaterialTheme.typography.headlineMedium)
        Text("Signed AnonIncog Comms releases", color = MaterialTheme.colorScheme.onSurfaceVariant)

        Card {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("Installed")
                    Text(
                        "0.9.53 (195)",
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // The timestamp is treated as epoch milliseconds and formatted in the device
                // locale's short date and time; null yields "Never".
                val checkedLabel = checkedAt?.let {
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it))
                } ?: "Never"
                Text(
                    "Last check: $checkedLabel",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // The message line is shown only while the view model holds a non-null message.
                updateMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // A null release means no update is known, so the button re-checks; otherwise it
                // installs. It stays disabled while busy, so a second check or install cannot
                // start mid-operation.
                Button(
                    onClick = { if (release == null) vm.checkForUpdates() else vm.installUpdate() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !updateBusy
                ) {
                    // Busy is tested first, so during an install the label reads working even
                    // though a release exists. The safe call is needed because a delegated
                    // property cannot be smart-cast; a null versionName leaves the label ending in
                    // a bare space.
                    val label = when {
                        updateBusy -> "WORKING…"
                        release != null -> "UPDATE TO ${release?.versionName.orEmpty()}"
                        else -> "CHECK FOR UPDATES"
                    }
                    Text(label)
                }
            }
        }
    }
}
