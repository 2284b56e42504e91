/*
 * Shows a home-screen card of upcoming calendar events from CommsCalendarRepository, with a dialog
 * for adding or editing an event. HomeCalendarWidget holds all the state. A LaunchedEffect keyed
 * on counters reloads the agenda. CalendarEventRow draws each event, and CalendarEventEditor
 * checks the typed fields before it builds a CalendarEventDraft. Saves run in a coroutine tied to
 * the composition, and each successful save bumps a counter so the effect loads the list again.
 * Every load or save failure ends up as one error line under the list.
 */
package com.evterio.comm.feature.home

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evterio.comm.core.calendar.CalendarEventDraft
import com.evterio.comm.core.calendar.CommsCalendarEvent
import com.evterio.comm.core.calendar.CommsCalendarRepository
import com.evterio.comm.core.design.Neon
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

@Composable
fun HomeCalendarWidget(
    layout: CalendarWidgetLayout,
) {
    val context = LocalContext.current
    // The repository is built from the application context and is remembered per context, so
    // recompositions reuse one instance.
    val repository = remember(context) { CommsCalendarRepository(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // This counter is only an effect key. The permission callback ignores the result map and just
    // increments it, which makes the agenda load again after the user answers the prompt.
    var permissionVersion by remember { mutableIntStateOf(0) }
    // This counter goes up after each successful create or update, which forces the effect to run
    // again with fresh data.
    var refreshVersion by remember { mutableIntStateOf(0) }
    var events by remember { mutableStateOf(emptyList<CommsCalendarEvent>()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<CommsCalendarEvent?>(null) }
    // creating is saveable, so an open add dialog is restored after the activity is recreated.
    // editing uses plain remember, so an open edit dialog is not restored.
    var creating by rememberSaveable { mutableStateOf(false) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissionVersion += 1 }

    // Both flags are checked again on every recomposition. canRead is also an effect key, so a
    // change in permission starts or stops loading.
    val canRead = repository.canRead()
    val canWrite = repository.canWrite()

    // The effect restarts whenever a key changes. Each run clears the previous error before it
    // loads.
    LaunchedEffect(permissionVersion, refreshVersion, canRead) {
        if (!canRead) {
            events = emptyList()
            return@LaunchedEffect
        }
        loading = true
        error = null
        val now = System.currentTimeMillis()
        // The window runs from ten minutes before now to fourteen days after, and 30 is passed as
        // the third agenda argument.
        val start = now - TimeUnit.MINUTES.toMillis(10)
        val end = now + TimeUnit.DAYS.toMillis(14)
        // runCatching keeps a repository failure from ending the effect. On failure the list
        // becomes empty and the error text is set.
        val loaded = runCatching { repository.agenda(start, end, 30) }
        loaded.exceptionOrNull()?.let { error = "Could not read your calendar." }
        events = loaded.getOrDefault(emptyList())
        loading = false
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("CALENDAR", modifier = Modifier.weight(1f), color = Neon, style = MaterialTheme.typography.titleSmall)
                if (canWrite) {
                    TextButton(onClick = { creating = true }) { Text("ADD") }
                }
            }
            when {
                // The branches are tried in order: no permission, then loading, then empty, then
                // layout. While a reload runs, the progress bar replaces any events already
                // loaded.
                !canRead -> {
                    Text(
                        text = "Calendar stays off until you allow it. Comms only reads or writes calendar data after this permission is granted.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Button(
                        onClick = {
                            permissionLauncher.launch(
                                arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
                            )
                        },
                    ) { Text("ALLOW CALENDAR") }
                }
                loading -> LinearProgressIndicator(Modifier.fillMaxWidth())
                events.isEmpty() -> Text("No upcoming events in the next 14 days", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The NextEvent layout shows only the first element of the list, in the order the
                // repository returned it.
                layout == CalendarWidgetLayout.NextEvent -> {
                    CalendarEventRow(events.first(), canWrite) { editing = events.first() }
                }
                else -> {
                    // Up to five rows are shown. For example, with 30 events loaded, five rows
                    // appear, followed by "+25 more upcoming".
                    events.take(5).forEach { event ->
                        CalendarEventRow(event, canWrite) { editing = event }
                        // The divider is skipped for the row that equals the last of the first
                        // five, so no line follows the final row.
                        if (event != events.take(5).last()) HorizontalDivider()
                    }
                    if (events.size > 5) {
                        Text("+${events.size - 5} more upcoming", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            // The error line shows under whichever branch is displayed, including the permission
            // prompt.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }

    // On a successful save the dialog closes and the list refreshes. On failure the dialog stays
    // open, and the error line is set on the card behind it.
    if (creating) {
        CalendarEventEditor(
            existing = null,
            canWrite = canWrite,
            onDismiss = { creating = false },
            onSave = { draft ->
                scope.launch {
                    runCatching { repository.createEvent(draft) }
                        .onSuccess {
                            creating = false
                            refreshVersion += 1
                        }
                        .onFailure { error = "Could not add that event." }
                }
            },
        )
    }

    editing?.let { current ->
        CalendarEventEditor(
            existing = current,
            canWrite = canWrite,
            onDismiss = { editing = null },
            onSave = { draft ->
                scope.launch {
                    // The update uses the id captured when the dialog opened, so the right event
                    // is written even if the list reloads in the meantime.
                    runCatching { repository.updateEvent(current.id, draft) }
                        .onSuccess {
                            editing = null
                            refreshVersion += 1
                        }
                        .onFailure { error = "Could not update that event." }
                }
            },
        )
    }
}

@Composable
private fun CalendarEventRow(
    event: CommsCalendarEvent,
    editable: Boolean,
    onClick: () -> Unit,
) {
    // Without write permission the click handler is disabled, so the rows are display-only.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = editable, onClick = onClick)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(event.title.ifBlank { "Calendar event" }, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The start time is formatted with the device locale, using a medium date and a short
            // time.
            Text(
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(event.startEpochMs)),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
            )
            if (event.location.isNotBlank()) {
                Text(event.location, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (editable) Text("EDIT", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun CalendarEventEditor(
    existing: CommsCalendarEvent?,
    canWrite: Boolean,
    onDismiss: () -> Unit,
    onSave: (CalendarEventDraft) -> Unit,
) {
    // The formatter is created once per dialog. Turning off leniency makes out-of-range fields
    // such as month 13 fail to parse instead of rolling over.
    val formatter = remember {
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).apply { isLenient = false }
    }
    // A new event defaults to one hour from now.
    val initialStart = existing?.startEpochMs ?: (System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1))
    val initialDuration = existing?.let {
        // The duration is floored at 15 minutes. For example, a 5-minute event shows 15, a
        // 90-minute event shows 90, and an event that ends before it starts also shows 15.
        TimeUnit.MILLISECONDS.toMinutes((it.endEpochMs - it.startEpochMs).coerceAtLeast(TimeUnit.MINUTES.toMillis(15)))
    } ?: 60L
    // The field state is keyed on the event id, so opening a different event resets every field to
    // that event's values.
    var title by remember(existing?.id) { mutableStateOf(existing?.title.orEmpty()) }
    var description by remember(existing?.id) { mutableStateOf(existing?.description.orEmpty()) }
    var location by remember(existing?.id) { mutableStateOf(existing?.location.orEmpty()) }
    var startText by remember(existing?.id) { mutableStateOf(formatter.format(Date(initialStart))) }
    var durationText by remember(existing?.id) { mutableStateOf(initialDuration.toString()) }
    var validationError by remember(existing?.id) { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (existing == null) "ADD EVENT" else "EDIT EVENT") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                OutlinedTextField(title, { title = it.take(120) }, label = { Text("Title") }, singleLine = true)
                OutlinedTextField(startText, { startText = it.take(24) }, label = { Text("Start (yyyy-MM-dd HH:mm)") }, singleLine = true)
                // Only digits are kept, up to four, so the longest value is 9999. The range check
                // on save narrows it to 1-1440.
                OutlinedTextField(durationText, { durationText = it.filter(Char::isDigit).take(4) }, label = { Text("Duration minutes (1-1440)") }, singleLine = true)
                OutlinedTextField(location, { location = it.take(180) }, label = { Text("Location") }, singleLine = true)
                OutlinedTextField(description, { description = it.take(500) }, label = { Text("Notes") }, maxLines = 3)
                validationError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // The save button is also disabled in this case, so this text explains why it
                // cannot be pressed.
                if (!canWrite) Text("Calendar write permission is required to save.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            Button(
                enabled = canWrite,
                onClick = {
                    val start = runCatching { formatter.parse(startText.trim())?.time }.getOrNull()
                    val duration = durationText.toLongOrNull()
                    when {
                        // The checks run in this order, and only the first failing message is
                        // shown. When all pass, end is start plus the minutes; for example, 60
                        // minutes adds 3,600,000 ms.
                        start == null -> validationError = "Enter a valid start date and time."
                        duration == null || duration !in 1L..1440L -> validationError = "Duration must be 1-1440 minutes."
                        title.isBlank() -> validationError = "Enter an event title."
                        else -> onSave(CalendarEventDraft(title, description, location, start, start + TimeUnit.MINUTES.toMillis(duration)))
                    }
                },
            ) { Text("SAVE") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("CANCEL") } },
    )
}
