/*
 * Draws the update part of settings as a column body: the installed version, the last-check time,
 * an optional status message, optional release notes and one action button. Every dynamic value is
 * read from a Compose State holder inside invoke, so the section recomposes when the holders
 * change. The button label and click both branch on whether a release is known, calling
 * SettingsViewModel to check or to install.
 */
package com.evterio.comm.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.evterio.comm.core.update.AppRelease

import java.text.DateFormat
import java.util.Date

internal class UpdateSectionContent(
    private val availableRelease: State<AppRelease?>,
    private val vm: SettingsViewModel,
    private val lastUpdateCheck: State<Long?>,
    private val updateMessage: State<String?>,
    private val updateBusy: State<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("Installed")
            Text(
                text = "0.9.53",
                color = MaterialTheme.colorScheme.primary
            )
        }

        // A null timestamp shows "Never"; otherwise epoch milliseconds are formatted in the
        // locale's short date and time style.
        val last = lastUpdateCheck.value
        val lastText = last?.let {
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it))
        } ?: "Never"
        Text(
            "Last check: $lastText",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        updateMessage.value?.let { message->
            Text(
                message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Notes show only when a release is present and its notes are non-blank, so
        // whitespace-only notes are hidden.
        availableRelease.value?.releaseNotes
            ?.takeIf { it.isNotBlank() }
            ?.let { notes->
                Text(notes, style = MaterialTheme.typography.bodySmall)
            }
        Button(
            // Checks for a release first; once one is known, installs it.
            onClick = remember(availableRelease, vm) {
                {
                    if (availableRelease.value == null) vm.checkForUpdates() else vm.installUpdate()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !updateBusy.value
        ) {
            // Busy takes priority, so a known release still shows WORKING… while the button is
            // disabled.
            val label = when {
                updateBusy.value -> "WORKING…"
                // A null versionName leaves the label as "UPDATE TO " with nothing after it.
                availableRelease.value != null -> "UPDATE TO ${availableRelease.value?.versionName.orEmpty()}"
                else -> "CHECK FOR UPDATES"
            }
            Text(label)
        }
    }
}
