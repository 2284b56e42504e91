/*
 * Renders a card with a single-line prompt field and a send button that opens the AI chat screen
 * with the typed text. The draft lives in saveable state, so the field, the button's enabled flag
 * and sendQuickAi all read one value that survives recreation. Sending trims the draft, clears it,
 * then navigates with the text URI-encoded as a query argument.
 */
package com.evterio.comm.feature.home

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Card
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

@Composable
internal fun HomeQuickAiWidget(nav: NavController) {
    var draft by rememberSaveable { mutableStateOf("") }
    fun sendQuickAi() {
        val text = draft.trim()
        // A draft of only spaces, such as "   ", trims to empty, so neither the field nor
        // navigation changes.
        if (text.isBlank()) return
        // Clearing before navigating means the field is empty when the user comes back to this
        // screen.
        draft = ""
        // Uri.encode keeps the prompt as one query value; for example "a&b?" becomes "a%26b%3F"
        // instead of being split into extra arguments.
        nav.navigate("aiChat?prompt=${Uri.encode(text)}")
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 158.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("QUICK AI", style = MaterialTheme.typography.titleSmall)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                OutlinedTextField(
                    value = draft,
                    // Input longer than 1600 characters is ignored
                    onValueChange = { if (it.length <= 1600) draft = it },
                    placeholder = { Text("Ask the AI") },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                FilledIconButton(
                    onClick = ::sendQuickAi,
                    enabled = draft.isNotBlank()
                ) {
                    Icon(Icons.Default.Send, contentDescription = "Send to AI")
                }
            }
        }
    }
}
