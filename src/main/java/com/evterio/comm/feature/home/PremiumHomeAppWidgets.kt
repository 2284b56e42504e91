/*
 * Draws a home-screen card of per-app widget activity for premium-tier users, driven by a view
 * model's state. The top composable collects that state, stays hidden unless the user is premium
 * or a load is running, and keeps only apps with something to show. It then renders a header with
 * a refresh button, a pending-count banner, and one of a spinner, an empty message or a horizontal
 * row of cards, followed by any error. Each card opens its latest event through the callback when
 * it has an id, and otherwise falls back to a label built from the event type.
 */
package com.evterio.comm.feature.home

import android.util.Base64
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

/**
 * Input is trimmed and lowercased before the set lookup, so " Premium " matches, while a blank
 * string or any other name returns false.
 */
fun isPremiumHomeTier(tier: String): Boolean = tier.trim().lowercase() in setOf("premium", "tester", "tester_premium", "owner", "admin", "core_admin")

/**
 * Returns null instead of throwing when the text is not valid Base64.
 */
internal fun String.decodeBase64OrNull(): ByteArray? = runCatching { Base64.decode(this, Base64.NO_WRAP) }.getOrNull()

@Composable
fun PremiumHomeAppWidgets(
    onOpenEvent: (String) -> Unit,
    model: PremiumHomeAppWidgetsViewModel = hiltViewModel()
) {
    val state by model.state.collectAsState()
    // The card is hidden only when both flags are false, so during a load it still renders,
    // showing the spinner before premium status is known.
    if (!state.premium && !state.loading) return
    // Only apps that have something to show get a card
    val apps = state.apps.filter { it.payload != null || !it.latestEventId.isNullOrBlank() || !it.latestEventType.isNullOrBlank() || it.pendingCount > 0 }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Refresh is disabled while state.loading is true, so it cannot be triggered again
            // until the current load clears the flag.
            Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Apps, null); Spacer(Modifier.width(8.dp)); Column(Modifier.weight(1f)) { Text("App widgets", fontWeight = FontWeight.Bold); Text("Registered Play for Life app widgets for Premium users.", style = MaterialTheme.typography.bodySmall) }; IconButton(onClick = model::refresh, enabled = !state.loading) { Icon(Icons.Default.Refresh, "Refresh app widgets") } }
            // The banner is hidden at zero, and the suffix is dropped only for exactly one: 1
            // gives "1 pending app event", while 3 gives "3 pending app events".
            if (state.totalPending > 0) { Surface(shape=MaterialTheme.shapes.large, color=MaterialTheme.colorScheme.primaryContainer) { Text("${state.totalPending} pending app event${if (state.totalPending == 1L) "" else "s"}", Modifier.padding(12.dp), fontWeight=FontWeight.Bold) } }
            // Loading takes precedence over the empty text and the list, but the error line below
            // still shows in every branch.
            if (state.loading) { Box(Modifier.fillMaxWidth(), contentAlignment=Alignment.Center){CircularProgressIndicator()} }
            else if (apps.isEmpty()) Text("No current app widget activity. Registered play widget areas will appear here when they report activity.", style = MaterialTheme.typography.bodySmall)
            else LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) { items(apps, key={it.appKey}){ app -> PremiumHomeActivityCard(app, onOpenEvent) } }
            state.error?.let { Text(it, color=MaterialTheme.colorScheme.error, style=MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
private fun PremiumHomeActivityCard(app: PremiumHomeAppItem, onOpenEvent: (String) -> Unit) {
    // A blank id counts as missing, so that card gets no click handler.
    val id = app.latestEventId?.takeIf { it.isNotBlank() }
    Surface(Modifier.width(250.dp).then(if (id != null) Modifier.clickable { onOpenEvent(id) } else Modifier), shape=MaterialTheme.shapes.large, color=MaterialTheme.colorScheme.surfaceVariant, tonalElevation=2.dp) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // Only the exact, case-sensitive prefix "AnonIncog " is removed before uppercasing,
            // and the chip's click handler is empty, so it only shows the count.
            Row(verticalAlignment=Alignment.CenterVertically) { Text(app.appName.removePrefix("AnonIncog ").uppercase(), Modifier.weight(1f), fontWeight=FontWeight.Bold, maxLines=1, overflow=TextOverflow.Ellipsis, style=MaterialTheme.typography.titleSmall); if (app.pendingCount>0) AssistChip(onClick={}, label={Text(app.pendingCount.toString())}) }
            // The summary is preferred over the detail: a blank summary with detail "Met at gate"
            // shows "Met at gate". Without a payload, the event-type label is shown instead.
            app.payload?.let { payload -> if (!payload.title.isBlank()) Text(payload.title, maxLines=1, overflow=TextOverflow.Ellipsis, style=MaterialTheme.typography.bodyMedium, fontWeight=FontWeight.SemiBold); val detail = if (payload.summary.isBlank()) payload.detail else payload.summary; if (!detail.isBlank()) Text(detail, maxLines=3, overflow=TextOverflow.Ellipsis, style=MaterialTheme.typography.bodySmall) } ?: Text(eventLabel(app.latestEventType ?: ""), style=MaterialTheme.typography.bodySmall)
        }
    }
}
/**
 * Matching ignores case, "checkin" and "check_in" share one label, and an empty or unknown type
 * falls through to "New activity".
 */
private fun eventLabel(type: String):String=when(type.lowercase()){"sos"->"Safety alert";"route"->"Shared route";"waypoint"->"Shared route or waypoint";"checkin","check_in"->"Check-in received";"command"->"New action from Nav";else->"New activity"}
