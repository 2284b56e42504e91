/*
 * Renders a text button labelled Close that hides the media browser by setting the shared open
 * flag to false.
 */
package com.evterio.comm.feature.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ChatScreenMediaBrowserButton(
    mediaBrowserOpen: MutableState<Boolean>,
) {
    TextButton(
        onClick = { mediaBrowserOpen.value = false },
        content = { Text("Close") },
    )
}
