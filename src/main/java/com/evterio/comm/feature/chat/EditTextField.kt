/*
 * Shows a full-width outlined text field bound both ways to a shared string state that holds the
 * edited message text.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class EditTextField(
    private val editedText: MutableState<String>,
) {
    @Composable
    fun Content() {
        OutlinedTextField(
            value = editedText.value,
            onValueChange = { editedText.value = it.take(10000) },
            modifier = Modifier.fillMaxWidth(),
            maxLines = 6,
        )
    }
}
