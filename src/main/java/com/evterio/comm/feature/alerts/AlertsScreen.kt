/*
 * Shows the alert center as a Compose list, with a card for each alert, a clear-all confirmation
 * dialog and pull-to-refresh. AlertsScreen collects the alerts, the read ids and the backend
 * status from AlertsViewModel, and a placement flag from RuntimeUiViewModel. For each alert it
 * builds callbacks that mark the item read and then navigate. AlertCard picks which buttons to
 * show from whether those callbacks are null and whether the item is a call alert. A separate
 * helper starts another package's launch activity and passes SOS details as intent extras.
 */
package com.evterio.comm.feature.alerts

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.R
import com.evterio.comm.core.runtime.RuntimeUiViewModel
import java.text.DateFormat
import java.util.Date

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertsScreen(
    controller: NavController,
    model: AlertsViewModel = hiltViewModel(),
) {
    val runtimeModel: RuntimeUiViewModel = hiltViewModel()
    val runtimeFeatures by runtimeModel.features.collectAsState()
    // The string form of the config value must include the quote characters. A value that prints
    // as "home" with quotes matches, but a bare home does not. An unsupported feature or a missing
    // config leaves the flag false.
    val homePlacement = runtimeModel.runtime.supported("vc185_home_alerts") &&
        runtimeFeatures["vc185_home_alerts"]?.config?.get("placement")?.toString() == "\"home\""
    val alerts by model.alerts.collectAsState()
    val readAlertIds by model.readAlertIds.collectAsState()
    val backend by model.backend.collectAsState()
    val context = LocalContext.current
    var showClearAllConfirm by remember { mutableStateOf(false) }

    // Mark the badge as seen once per set of alerts; keyed on the id list so
    // the effect only re-runs when the ids change.
    LaunchedEffect(alerts.map { it.id }) {
        // The empty check means clearing every alert changes the key without calling markBadgeSeen
        // with an empty list.
        if (alerts.isNotEmpty()) model.markBadgeSeen(alerts)
    }

    // A pull gesture runs the same retryBackend call as the Retry button in the empty state.
    PullToRefreshBox(
        isRefreshing = false,
        onRefresh = { model.retryBackend() },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(8.dp),
            contentPadding = PaddingValues(vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The header row and the empty card are mutually exclusive, so the clear-all button
            // only appears when there is something to clear.
            if (alerts.isNotEmpty()) {
                item("clear_all") {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        TextButton(onClick = { showClearAllConfirm = true }) {
                            Text(stringResource(R.string.alert_action_clear_all))
                        }
                    }
                }
            }
            if (alerts.isEmpty()) {
                item("empty") {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Text(stringResource(R.string.alerts_empty), style = MaterialTheme.typography.labelMedium)
                            // The error text and the Retry button appear only when the list is
                            // empty and the backend reports an error. A failure while alerts are
                            // listed shows nothing here.
                            if (backend.lastError != null) {
                                Text(
                                    backend.lastError.orEmpty(),
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                TextButton(onClick = { model.retryBackend() }) {
                                    Text(stringResource(R.string.alert_action_retry))
                                }
                            }
                        }
                    }
                }
            } else {
                // Alert ids serve as lazy keys, so they must be unique; Compose rejects duplicate
                // keys. Call alerts are grouped by peer id and all other alerts by severity. For
                // example, calls from two different peers get separate content types.
                items(alerts, key = { it.id }, contentType = { item -> item.call?.peerUserId ?: item.severity }) { item ->
                    val read = item.id in readAlertIds
                    // Each optional callback is null when the item lacks the data it needs: no
                    // route, no call peer or no cross-app event. AlertCard then hides the matching
                    // button. Every action except dismiss marks the item read before doing
                    // anything else.
                    AlertCard(
                        item = item,
                        read = read,
                        onOpen = {
                            model.markRead(item.id)
                            item.messageRoute?.let { route ->
                                if (homePlacement) {
                                    // With home placement, HOME is first brought to the top, with
                                    // entries above it popped and HOME kept. The route is then
                                    // pushed, so going back from it lands on HOME.
                                    controller.navigate(ChatNavTargets.HOME) {
                                        launchSingleTop = true
                                        popUpTo(ChatNavTargets.HOME) { inclusive = false }
                                    }
                                    controller.navigate(route)
                                } else {
                                    // Without home placement, the route is pushed onto the current
                                    // stack unchanged.
                                    controller.navigate(route)
                                }
                            } ?: run {
                                // An alert with no route goes to HOME only when home placement is
                                // off. With it on, opening such an alert only marks it read.
                                if (!homePlacement) {
                                    controller.navigate(ChatNavTargets.HOME) {
                                        launchSingleTop = true
                                        popUpTo(ChatNavTargets.HOME) { inclusive = false }
                                    }
                                }
                            }
                        },
                        onOpenChat = item.messageRoute?.let { route ->
                            {
                                // Unlike onOpen, this navigates straight to the route and never
                                // resets the stack to HOME first.
                                model.markRead(item.id)
                                controller.navigate(route)
                            }
                        },
                        onCallBack = item.call?.peerUserId?.let { peerId ->
                            {
                                model.markRead(item.id)
                                // Every call-back uses the fixed "call" route. The peer id only
                                // decides whether the button exists.
                                controller.navigate("call")
                            }
                        },
                        onAcknowledge = item.crossApp?.let { event -> { model.markRead(item.id); model.acknowledge(event) } },
                        onDismiss = { model.dismiss(item.id) },
                    )
                }
            }
        }
    }
    // The dialog sits outside the refresh box. Confirming passes the alerts list from the current
    // composition to dismissAll and then hides the dialog.
    if (showClearAllConfirm) {
        AlertDialog(
            onDismissRequest = { showClearAllConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.dismissAll(alerts)
                        showClearAllConfirm = false
                    },
                ) { Text(stringResource(R.string.alert_action_clear_all_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showClearAllConfirm = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.alert_clear_all_title)) },
            text = { Text(stringResource(R.string.alert_clear_all_body)) },
        )
    }
}

/**
 * The card itself and the Open button both call onOpen. Call back, Acknowledge and Open chat
 * appear only when their callbacks are non-null. Open appears only for non-call alerts, and Clear
 * is always shown.
 */
@Composable
internal fun AlertCard(
    item: AlertCenterItem,
    read: Boolean,
    onOpen: () -> Unit,
    onOpenChat: (() -> Unit)?,
    onCallBack: (() -> Unit)?,
    onAcknowledge: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // The when covers all three severities without an else, so a new severity value would have to
    // be added here and in the title label below.
    val accent =
        when (item.severity) {
            AlertSeverity.Critical -> MaterialTheme.colorScheme.error
            AlertSeverity.Warning -> MaterialTheme.colorScheme.secondary
            AlertSeverity.Info -> MaterialTheme.colorScheme.primary
        }
    // Distinct fill for unread (new) items vs. read ones.
    val containerColor =
        if (read) {
            // Read items use a translucent surface variant at 55 percent alpha, so they recede
            // behind the solid fill of unread items.
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
        } else {
            MaterialTheme.colorScheme.secondaryContainer
        }
    Card(
        onClick = onOpen,
        enabled = true,
        colors = CardDefaults.cardColors(containerColor = containerColor),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The NEW marker is shown only while the id is missing from the read set.
            if (!read) {
                Text(
                    "NEW",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Call alerts show their title as is; all others get a severity prefix.
            val title =
                if (item.call != null) {
                    item.title
                } else {
                    // For example, a Warning alert titled "Low battery" shows as "WARNING · Low
                    // battery" in the accent color.
                    val severityLabel =
                        when (item.severity) {
                            AlertSeverity.Critical -> "CRITICAL"
                            AlertSeverity.Warning -> "WARNING"
                            AlertSeverity.Info -> "INFO"
                        }
                    "$severityLabel · ${item.title}"
                }
            Text(
                title,
                color = accent,
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                item.detail,
                style = MaterialTheme.typography.bodySmall,
            )
            // Date(long) reads the timestamp as epoch milliseconds. The format uses the device's
            // default locale and style, and a new formatter is made on each recomposition.
            val timestamp = DateFormat.getDateTimeInstance().format(Date(item.timestamp))
            Text(
                timestamp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // Call alerts get "Call back" in place of "Open".
                if (onCallBack != null) {
                    TextButton(onClick = onCallBack, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)) {
                        Text(stringResource(R.string.alert_action_call_back), color = accent)
                    }
                }
                // Non-call alerts get Open. Info alerts use the triage label, and Critical and
                // Warning alerts use the plain open label.
                if (item.call == null) {
                    TextButton(onClick = onOpen, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)) {
                        Text(
                            stringResource(
                                if (item.severity == AlertSeverity.Info) {
                                    R.string.alert_action_open_triage
                                } else {
                                    R.string.alert_action_open
                                },
                            ),
                            color = accent,
                        )
                    }
                }
                if (onAcknowledge != null) {
                    TextButton(
                        onClick = onAcknowledge,
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
                    ) {
                        Text(stringResource(id = R.string.alert_action_acknowledge))
                    }
                }
                // When a call alert also has a route, this button reads as viewing calls instead
                // of opening the chat, though both run the same route navigation.
                if (onOpenChat != null) {
                    TextButton(onClick = onOpenChat, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)) {
                        Text(
                            stringResource(
                                if (item.call != null) {
                                    R.string.alert_action_view_calls
                                } else {
                                    R.string.alert_action_open_chat
                                },
                            ),
                        )
                    }
                }
                // Clear only calls onDismiss and does not mark the item read first.
                TextButton(onClick = onDismiss, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)) {
                    Text(stringResource(id = R.string.alert_action_clear))
                }
            }
        }
    }
}

/**
 * If the package has no launch intent, for example because it is not installed, the function
 * returns without starting anything.
 */
internal fun openInNav(
    context: Context,
    alert: NavSosAlert,
) {
    val intent =
        context.packageManager
            .getLaunchIntentForPackage("com.evterio.vectornav")
            ?.apply {
                // NEW_TASK lets a non-activity context start the activity. CLEAR_TOP brings an
                // existing instance forward and clears the activities above it.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("sos_event_id", alert.eventId)
                putExtra("sos_category", alert.category)
                // Coordinates are added only when present, so the receiver must treat the latitude
                // and longitude extras as optional.
                alert.latitude?.let { putExtra("sos_latitude", it) }
                alert.longitude?.let { putExtra("sos_longitude", it) }
            }
            ?: return
    // runCatching swallows any exception from startActivity, and the caller gets no sign of
    // whether the launch happened.
    runCatching {
        context.startActivity(intent)
    }
}
