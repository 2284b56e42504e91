/*
 * Wraps a close icon button as a composable function object: pressing it runs clearMedia, and the
 * button is disabled while mediaBusy is true, so clearMedia cannot fire during that state.
 */
package com.evterio.comm.feature.updates

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ClearMediaContent(
    private val mediaBusy: Boolean,
    private val clearMedia: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The null contentDescription gives accessibility services no label for the icon.
        IconButton(
            onClick = clearMedia,
            modifier = Modifier.size(40.dp),
            enabled = !mediaBusy,
            content = { Icon(Icons.Default.Close, contentDescription = null) },
        )
    }
}
