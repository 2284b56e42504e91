/*
 * Renders one row of a lazy list of shared attachments: a type glyph, a name line and a
 * type-and-size line, followed by a divider. The list and the open callback are fixed at
 * construction, and the caller invokes the object once per index.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evterio.comm.data.local.entity.MessageAttachmentEntity

internal class SharedMediaItem(
    private val items: List<MessageAttachmentEntity>,
    private val onOpen: (MessageAttachmentEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val attachment = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = attachment.consumedAt == null) { onOpen(attachment) }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(attachmentGlyph(attachment.mimeType), style = MaterialTheme.typography.titleLarge)
            Column(
                modifier = Modifier.weight(1f).padding(start = 10.dp),
            ) {
                Text(
                    text = attachment.displayName.ifBlank { mediaLabel(attachment.mimeType) },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "${mediaLabel(attachment.mimeType)} · ${sizeLabel(attachment.sizeBytes)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        HorizontalDivider()
    }
}
