/*
 * Renders a feedback form where the user picks a feedback type, writes a message and can opt into
 * diagnostics, then passes them to the view model's send. The form fields are local Compose state.
 * Submission progress, the sent flag and the result text come from the view model's state flow.
 * Changing the type or the message calls clearStatus, so an old result line goes away. When sent
 * becomes true, the message and checkbox are reset but the chosen type stays.
 */
package com.evterio.comm.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.compose.runtime.collectAsState

@Composable
fun FeedbackScreen(
    nav: NavController,
    initialType: String? = null,
    model: FeedbackViewModel = hiltViewModel(),
) {
    val state by model.state.collectAsState()
    // Keyed on initialType, so a different argument picks the type again. A case-insensitive match
    // against each type's wire value decides it, and a null or unmatched initialType falls back to
    // FeedbackType.Bug.
    var selectedType by remember(initialType) {
        mutableStateOf(
            FeedbackType.entries.firstOrNull { it.wire.equals(initialType, ignoreCase = true) }
                ?: FeedbackType.Bug,
        )
    }
    var message by remember { mutableStateOf("") }
    var includeDiagnostics by remember { mutableStateOf(false) }

    // Runs again each time sent changes. Fields are cleared only when it turns true, so a later
    // clearStatus or failure leaves the form alone.
    LaunchedEffect(state.sent) {
        if (state.sent) {
            message = ""
            includeDiagnostics = false
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(top = 8.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Returns to the previous destination by popping the navigation back stack.
            TextButton(onClick = { nav.popBackStack() }) { Text("<") }
            Text("FEEDBACK", style = MaterialTheme.typography.headlineMedium)
        }

        // The row click and the radio button both set the same selection and clear the status, so
        // the whole row works as a tap target.
        FeedbackType.entries.forEach { type ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        selectedType = type
                        model.clearStatus()
                    }
                    .heightIn(min = 40.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = selectedType == type,
                    onClick = {
                        selectedType = type
                        model.clearStatus()
                    },
                )
                Text(type.label)
            }
        }

        // Input is cut to 4000 characters, so a longer paste keeps only its first 4000. The field
        // is locked while a submission is in progress.
        OutlinedTextField(
            value = message,
            onValueChange = {
                message = it.take(4000)
                model.clearStatus()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.submitting,
            label = { Text("Message") },
            maxLines = 10,
            minLines = 4,
        )

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = includeDiagnostics,
                onCheckedChange = { includeDiagnostics = it },
                enabled = !state.submitting,
            )
            Text("Include sanitized diagnostics")
        }
        Text(
            "No account contact details, messages, contacts, identifiers, encryption material or tokens are attached.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // A blank or whitespace-only message such as "   " keeps the button disabled, as does an
        // in-flight submission, which prevents a second send before the first finishes.
        val canSend = message.isNotBlank() && !state.submitting
        Button(
            onClick = { model.send(selectedType.wire, message, includeDiagnostics) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 42.dp),
            enabled = canSend,
        ) { Text(if (state.submitting) "SENDING…" else "SEND FEEDBACK") }

        // Shown only when the view model provides result text. It uses the primary color after a
        // successful send and the error color otherwise.
        state.message?.let {
            Text(
                it,
                color = if (state.sent) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.error
                },
            )
        }
    }
}
