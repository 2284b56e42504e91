/*
 * Draws the timeline entries that are not chat messages: a centred call pill, an SOS alert card
 * and a day separator. Each reads only its argument, the clock and the device's zone and locale,
 * except the call pill, which also fetches the ChatViewModel to place a call back. Time-based text
 * such as an SOS being Ended or a day being Today is worked out during composition, so it changes
 * only when the entry recomposes.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.evterio.comm.core.callhistory.CallHistoryItem
import com.evterio.comm.core.callhistory.CallViewerState
import com.evterio.comm.core.callhistory.presentation
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/**
 * A call with this contact, centred in the timeline. A missed incoming call offers a call back.
 * An entry whose viewer is not a participant has no presentation and shows a plain label.
 */
@Composable
internal fun ChatCallEventBubble(call: CallHistoryItem, ownDeviceId: String?) {
    // The view model comes from the nearest ViewModelStoreOwner, so the call back goes to
    // whichever ChatViewModel that owner already holds.
    val vm = hiltViewModel<ChatViewModel>()
    // Any exception from presentation() becomes null. The label then falls back to "Call" and the
    // call-back button is hidden.
    val presentation = runCatching { call.presentation() }.getOrNull()
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Center) {
        Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // createdAt is read as epoch milliseconds and shown in the device's short time
                // style. With no presentation this gives, for example, "Call · 9:41 AM".
                Text(
                    "${presentation?.timelineLabel ?: "Call"} · ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(call.createdAt))}",
                    color = if (presentation?.state == CallViewerState.MISSED_INCOMING) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // A null presentation never equals MISSED_INCOMING, so only a known missed
                // incoming call gets the button.
                if (presentation?.state == CallViewerState.MISSED_INCOMING) {
                    TextButton(onClick = { vm.callBack(call) }) { Text("CALL BACK") }
                }
            }
        }
    }
}

/**
 * An SOS exchanged with this contact. A cancelled or expired one says so; the location, when
 * attached, opens as a map link.
 */
@Composable
internal fun ContactSosChatCard(alert: ContactSosChatAlert) {
    val uriHandler = LocalUriHandler.current
    // An expiresAt that Instant.parse rejects counts as not expired, which shows Active. An expiry
    // equal to the current instant already counts as ended, because of !isAfter.
    val expired = runCatching { !Instant.parse(alert.expiresAt).isAfter(Instant.now()) }.getOrDefault(false)
    // Cancellation is checked first, so an alert that was cancelled and has also expired reads
    // Cancelled.
    val state = when {
        alert.cancelledAt != null -> "Cancelled"
        expired -> "Ended"
        else -> "Active"
    }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 3.dp, vertical = 5.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The callsign is cut to 100 characters, and a blank one falls back to CONTACT.
            Text(
                if (alert.outgoing) "🆘 YOUR SOS · $state" else "🆘 SOS FROM ${alert.senderCallsign.take(100).ifBlank { "CONTACT" }} · $state",
                color = MaterialTheme.colorScheme.onErrorContainer,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
            )
            // Null and blank fields are dropped. Each remaining one gets its own line, in the
            // order category, sub-option, message.
            listOfNotNull(alert.category, alert.subOption, alert.message)
                .filter(String::isNotBlank)
                .forEach { Text(it, color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium) }
            // These are copied to locals so the null check smart-casts them for format.
            val latitude = alert.latitude
            val longitude = alert.longitude
            if (latitude != null && longitude != null) {
                // Locale.US keeps a dot as the decimal mark, so the comma between the coordinates
                // stays unambiguous in any locale. Six decimals round 48.1234567 to 48.123457.
                val link = "https://maps.google.com/?q=${"%.6f".format(Locale.US, latitude)},${"%.6f".format(Locale.US, longitude)}"
                // Any exception from openUri is swallowed, so a failed open leaves the card as it
                // was.
                TextButton(onClick = { runCatching { uriHandler.openUri(link) } }) { Text("OPEN LOCATION") }
            } else {
                Text("Location not attached", color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall)
            }
            // createdAt is shown exactly as stored, with no formatting.
            Text("Sent ${alert.createdAt}", color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** The day an entry falls on: "Today", "Yesterday", or the date in the device's locale. */
@Composable
internal fun DateSeparatorContent(date: ChatTimelineItem) {
    // The zone is read once so the entry's day and today use the same zone.
    val zone = ZoneId.systemDefault()
    val day = Instant.ofEpochMilli(date.timestamp).atZone(zone).toLocalDate()
    val today = LocalDate.now(zone)
    // An entry at 23:30 local time on the day before today shows Yesterday. Older days, and any
    // future day, fall to the medium date style of the default locale.
    val label = when (day) {
        today -> "Today"
        today.minusDays(1) -> "Yesterday"
        else -> DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(date.timestamp))
    }
    Text(label, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelSmall)
}
