/*
 * Wraps a Dismiss text button that calls the supplied onDismiss callback directly when clicked.
 */
package com.evterio.comm.feature.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

private class PrivacyDismissButton(
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun Content() {
        TextButton(onClick = onDismiss, content = { Text("Dismiss") })
    }
}
