/*
 * Builds the alerts screen as one scrolling list: an optional cross-app card, a header with the
 * backend error and a clear-all button, then either an empty card or one card per alert. Opening a
 * card marks it read through AlertsViewModel before it navigates. Dismiss and acknowledge go
 * straight to the view model. Clear-all only sets the confirmation flag the caller passes in.
 */
package com.evterio.comm.feature.alerts

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.evterio.comm.R
import com.evterio.comm.domain.repository.BackendStatus

/**
 * Returns a BoxScope content lambda instead of drawing directly. The State parameters are read
 * inside that lambda, so each recomposition sees their current values.
 */
@Composable
private fun AlertsScreenContent(
    sisterAppsOnHome: Boolean,
    nav: NavController,
    backend: androidx.compose.runtime.State<BackendStatus>,
    alerts: androidx.compose.runtime.State<List<AlertCenterItem>>,
    vm: AlertsViewModel,
    context: Context,
    readAlertIds: androidx.compose.runtime.State<Set<String>>,
    clearAllConfirmation: MutableState<Boolean>,
): @Composable BoxScope.() -> Unit = {
        // One LazyColumn for the whole screen: sister-app preview (optional), header,
        // and either the empty state or the alert list.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // When sisterAppsOnHome is true the card is left out. The fixed key keeps its list
            // identity stable when alerts change below it.
            if (!sisterAppsOnHome) {
                item(key = "cross-app-activity") { CrossAppActivityCard(nav = nav) }
            }

            // Header + backend status + Clear All Alerts.
            item {
                // hasMultiple is size > 1, so with one alert there is no clear-all button and with
                // two there is. The callback only sets the confirmation flag to true; nothing is
                // removed here.
                AlertsHeader(
                    backend = backend,
                    hasMultiple = alerts.value.size > 1,
                    onClearAllAlerts = { clearAllConfirmation.value = true },
                )
            }

            // The empty card replaces both the count line and the list.
            if (alerts.value.isEmpty()) {
                item { EmptyAlerts() }
            } else {
                item {
                    Text(
                        text = "ACTIVE ALERTS · ${alerts.value.size}",
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                // Keying by id lets each card keep its state when alerts are added or removed. Ids
                // must be unique, because LazyColumn throws on a duplicate key.
                items(items = alerts.value, key = { it.id }) { alert ->
                    val read = alert.id in readAlertIds.value
                    AlertCard(
                        item = alert,
                        read = read,
                        onOpen = {
                            vm.markRead(alert.id)
                            when {
                                // The order decides the target: an alert with both crossApp and
                                // navSos goes to its route, not openInNav.
                                alert.crossApp != null -> nav.navigate(alert.route)
                                alert.navSos != null -> {
                                    openInNav(context, alert.navSos)
                                }
                                else -> nav.navigate(alert.route)
                            }
                        },
                        onOpenChat = alert.messageRoute?.let { route ->
                            { nav.navigate(route) }
                        },
                        null,
                        onAcknowledge = alert.crossApp?.takeIf { it.acknowledgedAtEpochMs == null }
                            ?.let { event -> { vm.acknowledge(event) } },
                        onDismiss = { vm.dismiss(alert.id) },
                    )
                }
            }
        }
    }

/**
 * Where sister-app (Nav, Evac, Survival) alerts come from, with the way to their alert modes.
 */
@Composable
private fun CrossAppActivityCard(nav: NavController) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text("CROSS-APP ACTIVITY", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            Text(
                "Alerts from AnonIncog Nav, Evac and Survival appear here as their alert modes allow.",
                style = MaterialTheme.typography.bodySmall,
            )
            // The literal route must match a destination in the nav graph, or
            // NavController.navigate throws.
            TextButton(onClick = { nav.navigate("crossAppAlertsSettings") }) { Text("ALERT MODES") }
        }
    }
}

/**
 * Title, the last safe backend error if any, and Clear all once there are two or more alerts.
 */
@Composable
private fun AlertsHeader(
    backend: androidx.compose.runtime.State<BackendStatus>,
    hasMultiple: Boolean,
    onClearAllAlerts: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("ALERTS", style = MaterialTheme.typography.headlineMedium)
            if (hasMultiple) {
                // The button exists only for two or more alerts, so onClearAllAlerts cannot fire
                // with one or none.
                TextButton(onClick = onClearAllAlerts) { Text(stringResource(R.string.alert_action_clear_all)) }
            }
        }
        // The error line is drawn only while lastError is non-null and disappears once it becomes
        // null again.
        backend.value.lastError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun EmptyAlerts() {
    // Shown as the only list entry after the header, and the cross-app card if present, when
    // alerts is empty.
    Card(Modifier.fillMaxWidth()) {
        Text(
            stringResource(R.string.alerts_empty),
            modifier = Modifier.padding(10.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
