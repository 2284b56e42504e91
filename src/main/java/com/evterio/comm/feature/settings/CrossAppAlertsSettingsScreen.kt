/*
 * Lets the user choose an alert mode for each source and switch the critical SOS override. Current
 * values are plain reads from the view model, taken inside remember blocks keyed on the collected
 * revision. Writes go out through setMode and setCriticalOverride, and a change in revision is
 * what refreshes the radio buttons and the toggle.
 */
package com.evterio.comm.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.core.crossapp.CrossAppAlertMode
import com.evterio.comm.core.crossapp.CrossAppAlertModeCopy

/**
 * One alert mode per sister app (Nav, Evac, Survival) and the critical SOS override.
 */
@Composable
fun CrossAppAlertsSettingsScreen(nav: NavController, model: CrossAppAlertsSettingsViewModel = hiltViewModel()) {
    // The modes are plain reads of the store; the revision changes after every write, so the
    // remembered values are read again then.
    val revision by model.revision.collectAsState()
    // associateWith keeps the order of model.sources, so the sections appear in that order. Each
    // value is that source's mode as read at this revision.
    val modes = remember(revision) { model.sources.associateWith(model::mode) }
    // Read at the same revision as the modes, so both change together after any write.
    val criticalOverride = remember(revision) { model.criticalOverride() }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ nav.popBackStack() }) { Text("←") }
            Text("CROSS-APP ALERTS", style = MaterialTheme.typography.headlineMedium)
        }
        // One section per source, titled from the copy helper in upper case.
        modes.forEach { (source, current) ->
            NotificationSection(CrossAppAlertModeCopy.title(source).uppercase()) {
                // Every enum entry becomes one row, in declaration order. The whole row and its
                // radio button both call setMode, so a tap anywhere on the row selects that mode.
                CrossAppAlertMode.entries.forEach { mode ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { model.setMode(source, mode) }
                            .padding(vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // selected compares against the remembered snapshot, not the store, so it
                        // moves only after revision changes.
                        RadioButton(selected = current == mode, onClick = { model.setMode(source, mode) })
                        Column {
                            // The raw enum name is the label, with the description under it.
                            Text(mode.name)
                            Text(
                                CrossAppAlertModeCopy.description(mode),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
        }
        NotificationSection("CRITICAL SOS") {
            // The switch shows the remembered value and writes through setCriticalOverride; it
            // flips only after the next revision.
            NotificationToggle("Verified critical SOS overrides Silent and Mute", criticalOverride) {
                model.setCriticalOverride(it)
            }
            Text(
                "Block still hides a source completely.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
