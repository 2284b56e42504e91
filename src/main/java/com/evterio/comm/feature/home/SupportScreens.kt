/*
 * Compose screens for support features: an offline message queue with per-message removal, retry
 * and a two-tap clear-all, plus a check-in history, a registered-device list and a security status
 * summary. Each screen gets its view model from Hilt by default and collects its StateFlows with
 * collectAsState, so it recomposes on every emission. Actions go straight to the view model, and
 * the lists redraw when its flows emit again. Only the security screen uses the NavController.
 */
package com.evterio.comm.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.feature.emergency.EmergencyViewModel

@Composable
fun QueueScreen(nav: NavController, model: QueueViewModel = hiltViewModel()) {
    val count by model.count.collectAsState()
    val pending by model.pending.collectAsState()
    val result by model.result.collectAsState()
    // rememberSaveable keeps the pending confirmation across rotation and process recreation, so a
    // first tap is not lost when the activity is recreated.
    var confirmClearAll by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("OFFLINE QUEUE", style = MaterialTheme.typography.headlineMedium)
        Text("$count messages waiting", color = MaterialTheme.colorScheme.primary)
        Text("Queued messages retry when a network is available. REMOVE permanently cancels an unsent local message.", color = MaterialTheme.colorScheme.secondary)
        // An empty list shows a placeholder; otherwise each pending message gets one card.
        if (pending.isEmpty()) Text("No queued messages", color = MaterialTheme.colorScheme.onSurfaceVariant) else pending.forEach { message ->
            Card {
                Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        Text(if (message.permanentFailure) "Failed message" else "Queued message")
                        // A null lastErrorCode falls back to a waiting note, e.g. 2 attempts and
                        // no error reads "Attempt 2 · waiting for connection"; permanentFailure
                        // switches both the title and this line to the error colour.
                        Text(
                            "Attempt ${message.attempts} · ${message.lastErrorCode ?: "waiting for connection"}",
                            color = if (message.permanentFailure) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.secondary,
                        )
                    }
                    // Removal is by messageId only; the card disappears once the pending flow
                    // emits without it.
                    TextButton(onClick = { model.remove(message.messageId) }) { Text("REMOVE") }
                }
            }
        }
        // Disabled when count is 0, so there is nothing to retry.
        Button(onClick = model::retry, enabled = count > 0) { Text("RETRY ALL") }
        // Clearing everything takes a second tap to confirm
        if (count > 0) OutlinedButton(onClick = { if (confirmClearAll) { model.clearAll(); confirmClearAll = false } else confirmClearAll = true }) {
            // The first tap only sets the flag and relabels the button; the second calls clearAll
            // and resets it. The flag is not reset when the button hides at count 0, so the button
            // may reappear already in its confirm state.
            Text(if (confirmClearAll) "CONFIRM CLEAR ALL" else "CLEAR ALL")
        }
        // result is a delegated property and cannot be smart-cast, hence the non-null assertion
        // after the null check.
        if (result != null) Text(result!!, color = MaterialTheme.colorScheme.secondary)
    }
}

@Composable
fun CheckInHistoryScreen(nav: NavController, model: EmergencyViewModel = hiltViewModel()) {
    val history by model.history.collectAsState()
    Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("CHECK-IN HISTORY", style = MaterialTheme.typography.headlineMedium)
        if (history.isEmpty()) Text("No check-ins recorded", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Each check-in shows its category with its detail beneath in a muted colour.
        history.forEach { checkIn -> Card { Column(Modifier.fillMaxWidth().padding(12.dp)) { Text(checkIn.category); Text(checkIn.detail, color = MaterialTheme.colorScheme.onSurfaceVariant) } } }
    }
}

@Composable
fun DevicesScreen(nav: NavController, model: DevicesViewModel = hiltViewModel()) {
    val devices by model.devices.collectAsState()
    Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("TRUSTED DEVICES", style = MaterialTheme.typography.headlineMedium)
        // An empty list is described as this installation being the only local device.
        if (devices.isEmpty()) Text("This installation is the only registered local device.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The trusted flag picks both the label and its colour.
        devices.forEach { device -> Card { Column(Modifier.fillMaxWidth().padding(12.dp)) { Text(device.name); Text(if (device.trusted) "TRUSTED" else "UNVERIFIED", color = if (device.trusted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary) } } }
    }
}

@Composable
fun SecurityStatusScreen(nav: NavController, model: SecurityViewModel = hiltViewModel()) {
    val identity by model.identity.collectAsState()
    val settings by model.settings.collectAsState()
    val backend by model.backend.collectAsState()
    Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("SECURITY STATUS", style = MaterialTheme.typography.headlineMedium)
        // A null identity means it has not been loaded yet.
        Status("Local identity", if (identity != null) "CREATED" else "INITIALIZING")
        // isNullOrBlank is true for a null identity as well, so key storage reads UNAVAILABLE
        // until an identity with a non-blank public key exists.
        Status("Secure key storage", if (identity?.publicIdentityKey.isNullOrBlank()) "UNAVAILABLE" else "READY")
        Status("Screenshot protection", if (settings.screenshotProtection) "ENABLED" else "DISABLED")
        // The stored minutes are shown as-is, e.g. 5 becomes "5 MINUTES".
        Status("Auto-lock", "${settings.autoLockMinutes} MINUTES")
        Status("Account sync", if (backend.authenticated) "READY" else "OFFLINE")
        // Opens the "about" route.
        TextButton(onClick = { nav.navigate("about") }) { Text("VERIFY BUILD") }
    }
}

/**
 * Draws one label and value pair in a card, with the label on the left and the value on the right
 * in the primary colour.
 */
@Composable private fun Status(label: String, value: String) {
    Card { Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant); Text(value, color = MaterialTheme.colorScheme.primary) } }
}
