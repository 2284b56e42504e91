/*
 * Renders a Cancel text button that ends message editing by clearing the shared editing-message
 * state to null.
 */
package com.evterio.comm.feature.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evterio.comm.domain.model.Message

/**
 * Holds the caller's state object itself, so every reader of it sees the clear.
 */
internal class EditCancelButton(
    private val editingMessage: MutableState<Message?>,
) {
    @Composable
    fun Content() {
        TextButton(onClick = { editingMessage.value = null }) { Text(text = "Cancel") }
    }
}
