/*
 * Shows a View All text button whose click sets the shared flag to true; this button never sets
 * the flag back to false.
 */
package com.evterio.comm.feature.channels

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun ViewAllButton(viewAllOpen: MutableState<Boolean>) {
    // The text fills the button's width, so its centred alignment applies across the whole button
    // rather than just the text's own width.
    TextButton(
        onClick = { viewAllOpen.value = true },
        content = {
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = "View All",
                textAlign = TextAlign.Center,
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
            )
        },
    )
}
