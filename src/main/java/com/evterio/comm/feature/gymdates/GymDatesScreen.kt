/*
 * Renders gym date invitations with Jetpack Compose from state held in GymDatesViewModel: the
 * dates, contacts, busy, notice and shareUrl flows are collected here, and user actions go back
 * through respond, cancel, create and refresh. GymDateCard picks a single status or action line
 * for one date. GymDatesInbox shows a pending-invitation button with at most three open
 * invitations. GymDatesScreen polls refresh, offers a form that sends a new invitation, shows any
 * notice and share link, and then lists every date.
 */
package com.evterio.comm.feature.gymdates

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.domain.model.InRangeContact
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.delay

/**
 * Formats an ISO-8601 instant in the device's time zone using the medium localized style; if
 * parsing or formatting throws, the raw string is returned unchanged.
 */
internal fun gymDateTime(value: String): String =
    runCatching {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withZone(ZoneId.systemDefault()).format(Instant.parse(value))
    }.getOrDefault(value)

@Composable
private fun GymDateCard(date: GymDate, vm: GymDatesViewModel) {
    // While busy is true, every button on the card is disabled.
    val busy by vm.busy.collectAsState()
    // A date counts as passed two hours after its scheduled start.
    val expired = date.scheduled_at?.let {
        // A null or unparseable scheduled_at counts as not expired, so such dates keep their
        // action buttons.
        runCatching {
            Instant.parse(it).plusSeconds(7200).isBefore(Instant.now())
        }.getOrDefault(false)
    } ?: false
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("GYM DATE · ${date.host_name}", style = MaterialTheme.typography.labelMedium)
            Text(date.title, style = MaterialTheme.typography.titleLarge)
            // A null scheduled_at shows the open-date text, and a blank place adds no suffix.
            Text(
                (date.scheduled_at?.let(::gymDateTime) ?: "Open date · choose a time together") +
                    if (date.place.isBlank()) "" else " · ${date.place}",
            )
            // Branch order matters: a cancelled date wins over an expired one, and an expired date
            // hides both Accept/Decline and the host's Cancel button. Any invite_status other than
            // invited, host or accepted is shown as "Declined".
            when {
                date.status == "cancelled" -> Text("Cancelled")
                expired -> Text("This date has passed")
                date.invite_status == "invited" -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Button({ vm.respond(date, true) }, enabled = !busy) { Text("Accept") }
                    OutlinedButton({ vm.respond(date, false) }, enabled = !busy) { Text("Decline") }
                }
                date.invite_status == "host" -> {
                    // The host sees one line per participant, with name and status.
                    val status = if (date.participants.isEmpty()) "Waiting for your shared invitation to be accepted"
                    else date.participants.joinToString("\n") { "${it.name} · ${it.status}" }
                    Text(status)
                    TextButton({ vm.cancel(date) }, enabled = !busy) { Text("Cancel date") }
                }
                else -> Text(if (date.invite_status == "accepted") "Accepted ✓" else "Declined")
            }
        }
    }
}

@Composable
fun GymDatesInbox(vm: GymDatesViewModel, open: () -> Unit) {
    val dates by vm.dates.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedButton(open) {
            // The count uses the same predicate as the cards below, but it covers every match;
            // with five pending invitations the button reads "· 5 pending" while only three cards
            // are shown.
            val count = dates.count { it.invite_status == "invited" && it.status == "open" }
            Text("Gym dates · Invite someone" + if (count > 0) " · $count pending" else "")
        }
        dates.filter { it.invite_status == "invited" && it.status == "open" }.take(3).forEach {
            GymDateCard(it, vm)
        }
    }
}

@Composable
fun GymDatesScreen(nav: NavController, vm: GymDatesViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val dates by vm.dates.collectAsState()
    val contacts by vm.contacts.collectAsState()
    val busy by vm.busy.collectAsState()
    val notice by vm.notice.collectAsState()
    val shareUrl by vm.shareUrl.collectAsState()
    // The form fields use remember rather than rememberSaveable, so they survive recomposition but
    // reset on a configuration change. The defaults are tomorrow at 18:00.
    var showForm by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("Gym date") }
    var place by remember { mutableStateOf("") }
    var scheduled by remember { mutableStateOf(true) }
    var date by remember { mutableStateOf(LocalDate.now().plusDays(1)) }
    var time by remember { mutableStateOf(LocalTime.of(18, 0)) }
    var contact by remember { mutableStateOf<InRangeContact?>(null) }

    // Poll for updates every 15 seconds while the screen is shown.
    LaunchedEffect(Unit) { while (true) { vm.refresh(); delay(15_000) } }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ nav.popBackStack() }) { Text("Back") }
                Text("Gym dates", style = MaterialTheme.typography.headlineSmall)
            }
        }
        item {
            Button({ showForm = !showForm }) { Text(if (showForm) "Close" else "Plan a gym date") }
        }
        if (showForm) item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Title") })
                    OutlinedTextField(place, { place = it }, Modifier.fillMaxWidth(), label = { Text("Place") })
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(scheduled, { scheduled = it })
                        Text("Set a time")
                    }
                    if (scheduled) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            OutlinedButton({
                                // DatePickerDialog months are zero-based, hence the -1 here and
                                // the +1 in the callback; picking March reports 2, which is stored
                                // as 3.
                                DatePickerDialog(
                                    context, { _, year, month, day -> date = LocalDate.of(year, month + 1, day) },
                                    date.year, date.monthValue - 1, date.dayOfMonth,
                                ).show()
                            }) { Text(date.toString()) }
                            OutlinedButton({
                                // The final true puts the picker in 24-hour mode.
                                TimePickerDialog(
                                    context, { _, hour, minute -> time = LocalTime.of(hour, minute) },
                                    time.hour, time.minute, true,
                                ).show()
                            }) { Text(time.toString()) }
                        }
                    }
                    // Each contact gets one radio button. Until one is tapped, contact stays null
                    // and null is passed to create.
                    contacts.forEach { option ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(contact == option, { contact = option })
                            Text(option.displayName)
                        }
                    }
                    Button({
                        // The local date and time are read in the device zone and sent as a UTC
                        // instant string; 18:00 in a UTC+2 zone becomes T16:00:00Z. With "Set a
                        // time" unchecked, null is sent instead. The form closes at once, without
                        // waiting for create, but the field values stay as they were.
                        vm.create(title, place, if (scheduled) date.atTime(time).atZone(ZoneId.systemDefault()).toInstant().toString() else null, contact) {}
                        showForm = false
                    }, enabled = !busy) { Text("Send invitation") }
                }
            }
        }
        // Whenever the view model sets a notice or a share link, it appears above the list.
        notice?.let { message -> item { Text(message) } }
        shareUrl?.let { url ->
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Share this invitation link")
                        Text(url)
                        OutlinedButton({
                            // getSystemService can return null, and the safe call then skips the
                            // copy without any feedback.
                            context.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText("Gym date", url))
                        }) { Text("Copy link") }
                    }
                }
            }
        }
        // Keying by id keeps each card's identity as polling replaces the list. LazyColumn throws
        // if two dates share an id.
        items(dates, key = { it.id }) { GymDateCard(it, vm) }
    }
}
