/*
 * Supplies two dropdown entries for an ordinary conversation. Each entry closes the menu through
 * menuOpen and puts a fixed text into localDialog.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class OrdinaryConversationMenu(
    private val menuOpen: MutableState<Boolean>,
    private val localDialog: MutableState<String?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The stored text has two lines separated by a newline, and it becomes the dialog content.
        DropdownMenuItem(
            text = { Text("Contact info") },
            onClick = {
                menuOpen.value = false
                localDialog.value = "Taylor\nAvailable today"
            },
        )
        // Closing the menu comes first, then the dialog text is set.
        DropdownMenuItem(
            text = { Text("Mute notifications") },
            onClick = {
                menuOpen.value = false
                localDialog.value = "Notifications muted"
            },
        )
    }
}
