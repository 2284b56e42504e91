/*
 * Compose screen for one cross-app alert, driven by a view model supplied through Hilt. It
 * collects the model's event and status flows and shows a spinner until an event is present. Then
 * it renders a card with title, reason, sender, location, lifecycle and creation time, followed by
 * action buttons. The buttons call back into the model's acknowledge and openInSource.
 */
package com.evterio.comm.feature.alerts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.core.crossapp.CrossAppApps
import com.evterio.comm.core.crossapp.CrossAppPriority
import com.evterio.comm.core.crossapp.CrossAppSosPresentation
import com.evterio.comm.core.crossapp.CrossAppSosSeverity
import java.text.DateFormat
import java.util.Date

@Composable
fun CrossAppAlertDetailScreen(nav: NavController, model: CrossAppAlertDetailViewModel = hiltViewModel()) {
    // Collecting as state recomposes the screen on every emission, and a null event is treated as
    // still loading.
    val event by model.event.collectAsState()
    val status by model.status.collectAsState()
    Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { nav.popBackStack() }) { Text("Back", color = MaterialTheme.colorScheme.onSecondaryContainer) }
        Text("ALERT", style = MaterialTheme.typography.headlineMedium)
        // The status line appears only when the model has set a non-null message.
        status?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Copying the delegated property into a local lets the null check below smart-cast it to
        // non-null.
        val current = event
        if (current == null) {
            CircularProgressIndicator()
        } else {
            // The reason label further down is shown only when the original source app is one of
            // the sister SOS sources.
            val sisterSos = current.originalSourceApp in CrossAppApps.sisterSosSources
            val severity = CrossAppSosPresentation.severity(current)
            val lifecycle = CrossAppSosPresentation.lifecycle(current)
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(
                        text = when {
                            // Branches are tried in order, so a sos event with RED severity gets
                            // "RED SOS" and any other sos event gets plain "SOS".
                            current.eventType == "sos" && severity == CrossAppSosSeverity.RED -> "RED SOS"
                            current.eventType == "sos" -> "SOS"
                            // A command id such as "route_home" displays as "route home", and a
                            // null id falls back to "NAV COMMAND". Unmatched types are
                            // upper-cased.
                            current.eventType == "command" -> current.commandId?.replace('_', ' ') ?: "NAV COMMAND"
                            current.eventType == "waypoint" -> "NAV WAYPOINT"
                            else -> current.eventType.uppercase()
                        },
                        style = MaterialTheme.typography.titleLarge,
                        color = if (current.priority == CrossAppPriority.CRITICAL)
                            MaterialTheme.colorScheme.error
                        else
                            MaterialTheme.colorScheme.primary,
                    )
                    if (sisterSos) {
                        Text(
                            text = CrossAppSosPresentation.reasonLabel(current),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    // Null or blank sender names produce no line.
                    current.senderDisplayName?.takeIf { it.isNotBlank() }?.let { Text("From: $it") }
                    // Location, and the accuracy under it, appear only when both coordinates are
                    // present. Accuracy is printed from the payload value as stored.
                    if (current.latitude != null && current.longitude != null) {
                        Text("Location: ${current.latitude}, ${current.longitude}")
                        current.actionPayload["location_accuracy_m"]?.let {
                            Text("Accuracy: $it m", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // When no lifecycle is derived for the event, the status line is omitted.
                    lifecycle?.let {
                        Text("Status: ${it.name}")
                    }
                    // The epoch milliseconds are formatted with the default locale's date-time
                    // style.
                    Text("Created: ${DateFormat.getDateTimeInstance().format(Date(current.createdAtEpochMs))}")
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Acknowledge is offered only while no acknowledgement time is recorded and the
                // event is not resolved.
                if (current.acknowledgedAtEpochMs == null && !current.isResolved) {
                    Button(onClick = model::acknowledge) { Text("Acknowledge") }
                }
                // The install check runs again on each recomposition of this row.
                if (model.sourceAppInstalled()) {
                    OutlinedButton(onClick = model::openInSource) {
                        Text("Open In Source")
                    }
                }
            }
        }
    }
}
