/*
 * Draws one clickable row of a language list for picking the outgoing language. Tapping the row or
 * its radio button reports the language through the callback. It then closes the picker by setting
 * its flag to false and clears the search text. The button shows as selected only when the state's
 * outgoing language equals this row's string.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

private class OutgoingLanguageItem(
    private val items: List<String>,
    private val onOutgoingLanguage: (String) -> Unit,
    private val picker: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val state: ChatTranslationState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val language = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    onOutgoingLanguage(language)
                    picker.value = false
                    search.value = ""
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The comparison is case-sensitive, so a differently cased entry is not marked as
            // selected.
            RadioButton(
                selected = state.outgoingLanguage == language,
                onClick = {
                    onOutgoingLanguage(language)
                    picker.value = false
                    search.value = ""
                },
            )
            Text(text = language)
        }
    }
}
