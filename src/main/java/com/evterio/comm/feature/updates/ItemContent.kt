/*
 * Renders one contact update as a lazy-list row: an optional media button, the body text, a time
 * label and a divider. Each row is drawn when the list calls invoke with its scope and an index
 * into items. Tapping the button asks vm.downloadForViewing for the update, and its callback
 * passes the resulting uri and mime type to openMedia along with the launcher and context.
 */
package com.evterio.comm.feature.updates

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ItemContent(
    private val items: List<ContactUpdate>,
    private val vm: UpdatesViewModel,
    private val mediaViewer: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val mediaBusy: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the caller must size the list from this same items
        // list.
        val update = items[index]
        Column(
            modifier = Modifier.padding(vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // A button appears only for non-text kinds with a path; for example, "video" gets a
            // play icon and "Open video", and any other kind such as "photo" gets an image icon
            // and "Open photo".
            if (update.mediaKind != "text" && update.mediaPath != null) {
                // Reading mediaBusy.value here recomposes the row when it changes, and the button
                // stays disabled while it is true.
                FilledTonalButton(
                    enabled = !mediaBusy.value,
                    onClick = {
                        vm.downloadForViewing(update) { uri, mimeType ->
                            openMedia(vm, mediaViewer, context, uri, mimeType)
                        }
                    },
                ) {
                    Icon(
                        imageVector = if (update.mediaKind == "video") Icons.Default.PlayArrow else Icons.Default.Image,
                        contentDescription = null,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(if (update.mediaKind == "video") "Open video" else "Open photo")
                }
            }
            // A blank body shows no text line, leaving only the media button and the time label.
            if (update.body.isNotBlank()) Text(update.body, style = MaterialTheme.typography.bodyMedium)
            Text(
                text = timeLabel(update.createdAt),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f))
        // Mark the update as seen once it is shown.
        LaunchedEffect(update.id) { vm.markSeen(update) }
    }
}
