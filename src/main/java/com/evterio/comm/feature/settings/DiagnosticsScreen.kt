/*
 * Shows a text report from the settings view model in monospace, with actions to repair background
 * notifications and to clear recorded entries. The screen collects backend, push, outbox and entry
 * state and passes them on as the keys for the report. The repair button follows the
 * notificationRepairing flow, so it is disabled and relabelled while a repair runs.
 */
package com.evterio.comm.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController

/**
 * Shows the safe diagnostic report (backend, push and outbox status plus the recorded entries)
 * and offers the notification repair and clearing the entries.
 */
@Composable
fun DiagnosticsScreen(nav: NavController, model: SettingsViewModel = hiltViewModel()) {
    // report() reads these flows' current values; collecting them keeps them live and recomposes
    // the report whenever one changes.
    val backend by model.backend.collectAsState()
    val pushRuntime by model.pushRuntime.collectAsState()
    val outboxCount by model.outboxCount.collectAsState()
    val entries by model.diagnosticEntries.collectAsState()
    // repairing drives both the enabled state and the label of the repair button.
    val repairing by model.notificationRepairing.collectAsState()

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ nav.popBackStack() }) { Text("←") }
            Text("DIAGNOSTICS", style = MaterialTheme.typography.headlineMedium)
        }
        Text(
            "Safe diagnostics hold no message content, keys or contact names.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The header count comes from the collected entries. Example: three entries give "REPORT ·
        // 3 ENTRIES".
        NotificationSection("REPORT · ${entries.size} ENTRIES") {
            // Keyed on the collected values, so the report is rebuilt only when one of them changes.
            val report = remember(backend, pushRuntime, outboxCount, entries) { model.report() }
            // Monospace keeps any column layout in the report text lined up.
            Text(
                report,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The button only starts the repair; its progress appears through the repairing flow.
        OutlinedButton(
            onClick = { model.repairBackgroundNotifications() },
            enabled = !repairing,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (repairing) "REPAIRING…" else "REPAIR BACKGROUND NOTIFICATIONS") }
        // The header count and the report change only once the entries flow emits after the clear.
        OutlinedButton(onClick = { model.clearDiagnostics() }, modifier = Modifier.fillMaxWidth()) {
            Text("CLEAR DIAGNOSTICS")
        }
    }
}
