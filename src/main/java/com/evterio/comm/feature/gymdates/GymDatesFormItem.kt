/*
 * Renders the form for proposing a gym date inside a lazy list item, reading and writing state
 * holders owned by the caller. Each control writes straight into its MutableState, and the send
 * button reads them all at once to call vm.create with the title, the place, an optional instant
 * string and the chosen contact. Checking the open-date box hides the date and time pickers and
 * sends no time. The callback handed to create sets compose to false.
 */
package com.evterio.comm.feature.gymdates

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evterio.comm.domain.model.InRangeContact
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable internal fun LazyItemScope.GymDatesFormItem(
    vm: GymDatesViewModel, title: MutableState<String>, selected: MutableState<InRangeContact?>,
    contacts: State<List<InRangeContact>>, openDate: MutableState<Boolean>, context: Context,
    date: MutableState<LocalDate>, time: MutableState<LocalTime>, place: MutableState<String>,
    busy: State<Boolean>, compose: MutableState<Boolean>,
) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Input longer than 120 characters is ignored, not truncated: pasting 130
                // characters leaves the title unchanged.
                OutlinedTextField(title.value, { if (it.length <= 120) title.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Title") })
                Text("Invite a trusted contact, or share with someone outside UNSEEN")
                // This chip is selected while selected is null, and clicking it clears any chosen
                // contact.
                FilterChip(selected.value == null, { selected.value = null }, label = { Text("No one", maxLines = 1) })
                // Only contacts with a linked remote user can be invited.
                contacts.value.filter { !it.remoteUserId.isNullOrBlank() }.forEach { contact ->
                    FilterChip(selected.value?.id == contact.id, { selected.value = contact }, label = { Text(contact.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis) })
                }
                // Open date: the proposal is sent without a fixed time.
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(openDate.value, { openDate.value = it })
                    Text("Open date · choose a time together", Modifier.padding(top = 12.dp))
                }
                if (!openDate.value) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // The Android picker counts months from 0 while LocalDate counts from 1,
                        // so 1 is subtracted going in and added coming back: March (monthValue 3)
                        // opens as 2, and a pick of 2 returns March.
                        OutlinedButton(onClick = { DatePickerDialog(context, { _, y, m, d -> date.value = LocalDate.of(y, m + 1, d) }, date.value.year, date.value.monthValue - 1, date.value.dayOfMonth).show() }) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("DATE"); Text(date.value.format(DateTimeFormatter.ofPattern("d MMM yyyy"))) }
                        }
                        // The picker runs in 24-hour mode because of the final true, while the
                        // label formats with "h:mm a" as 12-hour time with AM/PM.
                        OutlinedButton(onClick = { TimePickerDialog(context, { _, h, min -> time.value = LocalTime.of(h, min) }, time.value.hour, time.value.minute, true).show() }) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("TIME"); Text(time.value.format(DateTimeFormatter.ofPattern("h:mm a"))) }
                        }
                    }
                }
                OutlinedTextField(
                    place.value,
                    { if (it.length <= 240) place.value = it },
                    label = { Text(if (openDate.value) "Where? (set together)" else "Where?", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The date and time are read as a local time in the device's zone and turned into
                // an Instant, whose toString is ISO-8601 UTC: 18:30 on a device at UTC+2 is sent
                // as T16:30:00Z. The button stays disabled while busy or while the title is blank.
                // Outside open-date mode it also needs a non-blank place.
                Button(
                    onClick = {
                        vm.create(title.value, place.value,
                            if (openDate.value) null
                            else date.value.atTime(time.value).atZone(ZoneId.systemDefault()).toInstant().toString(),
                            selected.value) { compose.value = false }
                    },
                    enabled = !busy.value && title.value.isNotBlank() && (openDate.value || place.value.isNotBlank()),
                ) { Text(if (busy.value) "Sending" else "Send proposal") }
            }
}
