/*
 * Renders one pending photo as a padded, centred column holding its thumbnail, a single-line file
 * name and a Remove button that hands the photo back through onRemove. The sending flag is fixed
 * at construction and disables removal while a send is in progress.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class PhotoBatchItemContent(
    private val photo: PendingAttachmentUi,
    private val sending: Boolean,
    private val onRemove: (PendingAttachmentUi) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PhotoPickerThumbnail(photo = photo)
            // Long names are cut to one line with an ellipsis, so every item keeps a one-line
            // label.
            Text(
                text = photo.displayName,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
            TextButton(
                enabled = !sending,
                onClick = {
                    if (!sending) {
                        onRemove(photo)
                    }
                },
            ) { Text("Remove") }
        }
    }
}
