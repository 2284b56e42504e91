/*
 * Shows the chat settings screen and writes every change back through the view model. It collects
 * `settings` from SettingsViewModel as Compose state. Each control builds a `copy` of the current
 * snapshot with one field changed and passes it to `model.update`. The back button pops the
 * navigation stack.
 */
package com.evterio.comm.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.domain.model.DestructTimer

@Composable
fun ChatsSettingsScreen(nav: NavController, model: SettingsViewModel = hiltViewModel()) {
    // `collectAsState` recomposes the screen on each new value. The lambdas below capture the
    // `settings` from the latest composition, so each `copy` starts from the most recently emitted
    // snapshot.
    val settings by model.settings.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            TextButton({ nav.popBackStack() }) { Text("←") }
            Text("CHATS", style = MaterialTheme.typography.headlineMedium)
        }
        Text("MESSAGE DEFAULTS", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
        // Builds one radio row per `DestructTimer` entry, in declaration order. A row shows as
        // selected when its entry equals the stored default. Tapping the row or its radio sends
        // the same update, so either target selects that timer.
        DestructTimer.entries.forEach { t ->
            Row(Modifier.fillMaxWidth().clickable { model.update(settings.copy(defaultDisappearingTimer = t)) }.padding(vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically) {
                RadioButton(settings.defaultDisappearingTimer == t, { model.update(settings.copy(defaultDisappearingTimer = t)) })
                Text(t.label, Modifier.padding(start = 6.dp))
            }
        }
        HorizontalDivider()
        // Each switch passes its new Boolean as `it`, and only that one field is changed in the
        // copy.
        ChatSettingSwitch("Read receipts", settings.readReceipts, { model.update(settings.copy(readReceipts = it)) })
        ChatSettingSwitch("Typing indicators", settings.typingIndicators, { model.update(settings.copy(typingIndicators = it)) })
        ChatSettingSwitch("Screenshot protection", settings.screenshotProtection, { model.update(settings.copy(screenshotProtection = it)) })
        ChatSettingSwitch("Blur secret chats", settings.blurSecretChats, { model.update(settings.copy(blurSecretChats = it)) })
        HorizontalDivider()
        // Static card: it binds to no setting and has no click handler.
        Card {
            Text("Backed by the Skia C sampling analyzer (NEON on ARM64). The backend is changeable later without touching any caller.")
        }
    }
}

@Composable
private fun ChatSettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // `weight(1f)` gives the label all leftover width, which pushes the switch to the trailing
        // edge of every row.
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}
