/*
 * Draws the chat translation controls from a ChatTranslationState: a one-line strip beside the
 * draft that offers to translate it into the outgoing language, and a settings dialog. Neither
 * composable stores the settings. Each change goes out through a callback, and the screen shows
 * the new values only after the caller passes in an updated state. The dialog keeps two values of
 * its own: which language picker is open, and one search string that both pickers share. Both are
 * reset whenever a picker header is tapped or a language is chosen.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A fixed 36dp row holding an accent bar, a label that opens settings, and then either a spinner
 * or a Translate button. The enabled flag only affects the button, so the label still calls
 * onSettings while translation is disabled.
 */
@Composable
fun ChatOutgoingTranslationStrip(
    state: ChatTranslationState,
    enabled: Boolean,
    onTranslate: () -> Unit,
    onSettings: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .width(2.dp)
                .height(22.dp)
                .background(
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.78f),
                    shape = RoundedCornerShape(2.dp)
                )
        )
        // weight(1f) gives the label all the width left after the bar and the trailing control,
        // which keeps the button at the right edge. maxLines = 1 keeps a long language name inside
        // the fixed row height.
        Text(
            text = "Translate to ${state.outgoingLanguage}",
            modifier = Modifier
                .weight(1f)
                .padding(start = 9.dp)
                .clickable(onClick = onSettings),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium
        )
        // While translatingDraft is true the button is not composed at all, so onTranslate cannot
        // fire again until the caller clears the flag.
        if (state.translatingDraft) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
        } else {
            TextButton(
                enabled = enabled,
                onClick = onTranslate
            ) { Text("Translate") }
        }
    }
}

/**
 * Switches and language labels read straight from state, so a tap only changes what is shown once
 * the caller updates state in response to the callback.
 */
@Composable
fun ChatTranslationSettingsDialog(
    state: ChatTranslationState,
    languages: List<String>,
    onTargetLanguage: (String) -> Unit,
    onAutoTranslateIncoming: (Boolean) -> Unit,
    onShowOriginal: (Boolean) -> Unit,
    onOutgoingEnabled: (Boolean) -> Unit,
    onOutgoingLanguage: (String) -> Unit,
    onDisable: () -> Unit,
    onDismiss: () -> Unit
) {
    // Which language list is expanded: "incoming", "outgoing" or none
    var picker by remember { mutableStateOf<String?>(null) }
    // Shared by both pickers, which works because picker holds at most one value and so only one
    // search field is ever on screen.
    var search by remember { mutableStateOf("") }
    // A blank search keeps every language. Otherwise a language is kept when it contains the
    // trimmed search text, ignoring case, and the result is capped at 60. For example, with 100
    // languages and a blank search the first 60 are shown. Typing " ger " matches on "ger", so
    // "German" is found.
    val visibleLanguages = languages
        .filter { search.isBlank() || it.contains(search.trim(), ignoreCase = true) }
        .take(60)
    // Tapping outside the dialog, pressing back and pressing Done all call onDismiss. No separate
    // confirm step exists, because every setting has already been sent through its callback.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        title = { Text("Translation") },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 530.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The header for the incoming target language, which toggles the incoming picker.
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 38.dp)
                            .clickable {
                                // A second tap closes the picker. Opening this one also replaces
                                // "outgoing", so the other picker closes. Clearing search stops a
                                // stale filter from carrying over to the next picker opened.
                                picker = if (picker == "incoming") null else "incoming"
                                search = ""
                            }
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Target language",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.weight(1f)
                        )
                        Text(
                            text = state.targetLanguage,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
                if (picker == "incoming") {
                    item {
                        OutlinedTextField(
                            value = search,
                            onValueChange = { search = it },
                            singleLine = true,
                            label = { Text("Search") },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // LazyColumn keys must be unique, so languages must hold no duplicate names.
                    // The "in:" prefix keeps these keys apart from the "out:" keys of the outgoing
                    // picker.
                    items(visibleLanguages, key = { "in:$it" }) { language ->
                        Text(
                            text = language,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The callback runs before the picker closes, and the search
                                    // is cleared so the full list shows the next time a picker
                                    // opens.
                                    onTargetLanguage(language)
                                    picker = null
                                    search = ""
                                }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            color = if (language == state.targetLanguage) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            }
                        )
                    }
                    // "No matches" appears whenever the filter leaves nothing. "More languages"
                    // appears only when the list was cut by the 60 cap with no search active. With
                    // 100 languages and a blank search the footer shows, but a search matching 70
                    // languages shows 60 rows and no footer.
                    if (visibleLanguages.isEmpty()) {
                        item { Text("No matches", color = MaterialTheme.colorScheme.outline) }
                    } else if (search.isBlank() && languages.size > visibleLanguages.size) {
                        item { Text("More languages", color = MaterialTheme.colorScheme.outline) }
                    }
                }
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = "Auto-translate incoming", modifier = Modifier.weight(1f))
                        // The switch shows state.autoTranslateIncoming and passes the toggled
                        // value to the callback without changing anything locally.
                        Switch(
                            checked = state.autoTranslateIncoming,
                            onCheckedChange = onAutoTranslateIncoming
                        )
                    }
                }
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = "Show original", modifier = Modifier.weight(1f))
                        Switch(
                            checked = state.showOriginal,
                            onCheckedChange = onShowOriginal
                        )
                    }
                }
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = "Translate my outgoing messages", modifier = Modifier.weight(1f))
                        // Turning this on through the caller's state is what makes the
                        // outgoing-language row below appear.
                        Switch(
                            checked = state.outgoingEnabled,
                            onCheckedChange = onOutgoingEnabled
                        )
                    }
                }
                // This whole block is hidden while outgoing translation is off. picker can still
                // hold "outgoing" then, so the picker reappears open when the setting is switched
                // back on.
                if (state.outgoingEnabled) {
                    item {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 38.dp)
                                .clickable {
                                    // Same toggle as the incoming header. The value "outgoing"
                                    // closes the incoming picker and clears the shared search.
                                    picker = if (picker == "outgoing") null else "outgoing"
                                    search = ""
                                }
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Outgoing language",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.weight(1f)
                            )
                            Text(
                                text = state.outgoingLanguage,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }
                    if (picker == "outgoing") {
                        item {
                            OutlinedTextField(
                                value = search,
                                onValueChange = { search = it },
                                singleLine = true,
                                label = { Text("Search") },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        // This reuses visibleLanguages, which was filtered with the same shared
                        // search string as the incoming picker.
                        items(visibleLanguages, key = { "out:$it" }) { language ->
                            Text(
                                text = language,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Same order as the incoming picker: report the choice,
                                        // then close the picker and reset the search.
                                        onOutgoingLanguage(language)
                                        picker = null
                                        search = ""
                                    }
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                                color = if (language == state.outgoingLanguage) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurface
                                }
                            )
                        }
                        // The footer rules match the incoming picker: an empty filter result shows
                        // "No matches", and a cap hit with a blank search shows "More languages".
                        if (visibleLanguages.isEmpty()) {
                            item { Text("No matches", color = MaterialTheme.colorScheme.outline) }
                        } else if (search.isBlank() && languages.size > visibleLanguages.size) {
                            item { Text("More languages", color = MaterialTheme.colorScheme.outline) }
                        }
                    }
                }
                item { HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant) }
                item {
                    // Only calls onDisable. The dialog stays open unless the caller stops showing
                    // it.
                    TextButton(onClick = onDisable) { Text("Disable translation") }
                }
            }
        }
    )
}
