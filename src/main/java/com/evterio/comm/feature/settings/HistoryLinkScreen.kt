/*
 * Draws the history-link list from HistoryLinkViewModel's state flow and sends taps back to the
 * same model: approveAndRestore or decline with a request id, and refresh. The screen keeps no
 * state of its own. Loading, notice, error, the request list and workingRequestId all come from
 * one state object, so each button's enabled flag and label follows the next emission. While
 * workingRequestId is set, the buttons in all rows are off, and only the row with the matching id
 * shows that it is working.
 */
package com.evterio.comm.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController

/**
 * Pending requests from another device to link this account's message history. Approving
 * re-wraps the message keys for that device; the verification code must match the one it shows.
 */
@Composable
fun HistoryLinkScreen(nav: NavController, model: HistoryLinkViewModel = hiltViewModel()) {
    // Delegated reads, so each new state emission recomposes the list.
    val state by model.state.collectAsState()

    LazyColumn(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ nav.popBackStack() }) { Text("←") }
                Text("HISTORY LINK", style = MaterialTheme.typography.headlineMedium)
            }
        }
        item {
            Text(
                "Approve only a request whose verification code matches the code on your other device.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Loading, notice and error are independent, so a notice and an error can show at the same
        // time.
        if (state.loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        state.notice?.let { notice -> item { Text(notice, color = MaterialTheme.colorScheme.primary) } }
        state.error?.let { error -> item { Text(error, color = MaterialTheme.colorScheme.error) } }
        // Checked against loading so the empty message does not appear while the first fetch is
        // still running.
        if (!state.loading && state.requests.isEmpty()) {
            item { Text("No pending history-link requests", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Rows are keyed by requestId, so a row keeps its identity when the list changes. Ids must
        // be unique in the list, because LazyColumn rejects duplicate keys.
        items(state.requests, key = { it.requestId }) { request ->
            val working = state.workingRequestId == request.requestId
            NotificationSection(request.targetDeviceName.uppercase()) {
                Text("CODE ${request.verificationCode}", fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium)
                // A blank fingerprint hides the line entirely instead of showing an empty row.
                if (request.targetFingerprint.isNotBlank()) {
                    Text(request.targetFingerprint, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                }
                // The expiry is printed through string interpolation of whatever type expiresAt
                // holds. It is absent when null.
                request.expiresAt?.let {
                    Text("Expires $it", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // One request is handled at a time, so both buttons wait while any is working.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The enabled check looks at any working request, not only this one. The label
                    // uses working, which is true only on the matching row.
                    Button(
                        onClick = { model.approveAndRestore(request.requestId) },
                        enabled = state.workingRequestId == null,
                        modifier = Modifier.weight(1f)
                    ) { Text(if (working) "WORKING…" else "APPROVE") }
                    OutlinedButton(
                        onClick = { model.decline(request.requestId) },
                        enabled = state.workingRequestId == null,
                        modifier = Modifier.weight(1f)
                    ) { Text("DECLINE") }
                }
            }
        }
        item {
            // Refresh stays off while a load is running, so a second load cannot be queued from
            // here.
            TextButton(onClick = { model.refresh() }, enabled = !state.loading) { Text("REFRESH") }
        }
    }
}
