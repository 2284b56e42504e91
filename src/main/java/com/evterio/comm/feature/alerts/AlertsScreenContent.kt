package com.evterio.comm.feature.alerts

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.evterio.comm.domain.repository.BackendStatus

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
            if (!sisterAppsOnHome) {
                item(key = "cross-app-activity") { CrossAppActivityCard(nav = nav) }
            }

            // Header + backend status + Clear All Alerts.
            item {
                // hasMultiple is true only with two or more alerts, e.g. false for a single alert.
                AlertsHeader(
                    backend = backend,
                    hasMultiple = alerts.value.size > 1,
                    onClearAllAlerts = { clearAllConfirmation.value = true },
                )
            }

            // An empty list shows EmptyAlerts in place of the count line.
            if (alerts.value.isEmpty()) {
                item { EmptyAlerts() }
            } else {
                item {
                    Text(
                        text = "ACTIVE ALERTS · ${alerts.value.size}",
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                // Keying by id keeps each card's state attached to its alert when the list
                // changes; Compose rejects duplicate keys, so ids must be unique.
                items(items = alerts.value, key = { it.id }) { alert ->
                    val read = alert.id in readAlertIds.value
                    // markRead runs before any navigation. onAcknowledge is null, which hides that
                    // action, unless the alert is cross-app and not yet acknowledged.
                    AlertCard(
                        alert = alert,
                        isRead = read,
                        onOpen = {
                            vm.markRead(alert)
                            when {
                                // A cross-app alert always takes its in-app route, even when it
                                // also carries navSos; only alerts without crossApp open the
                                // external nav target.
                                alert.crossApp != null -> nav.navigate(alert.route)
                                alert.navSos != null -> {
                                    openInNav(context, alert.navSos)
                                }
                                else -> nav.navigate(alert.route)
                            }
                        },
                        onOpenMessage = alert.messageRoute?.let { route ->
                            { nav.navigate(route) }
                        },
                        null,
                        onAcknowledge = alert.crossApp?.takeIf { it.acknowledgedAtEpochMs == null }
                            ?.let { _ -> { vm.acknowledge(alert) } },
                        onDismiss = { vm.dismiss(alert) },
                    )
                }
            }
        }
    }
