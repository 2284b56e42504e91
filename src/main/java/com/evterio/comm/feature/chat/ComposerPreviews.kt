/*
 * Draws the strips shown above the message field: the reply being written, one picked file, a
 * batch of picked photos, and a photo thumbnail. Apart from the thumbnail's loaded bitmap, these
 * hold no state. Every change goes out through the callbacks passed in, so the caller owns the
 * reply, the attachments, the view-once flag and removal. AttachmentPreview reuses
 * PhotoPickerThumbnail for images, and the batch strip draws each photo through
 * PhotoBatchItemContent.
 */
package com.evterio.comm.feature.chat

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The message being replied to, above the composer; the close button drops the reply. */
@Composable
internal fun ComposerReplyPreview(
    senderName: String,
    text: String,
    indicator: String?,
    onCancel: () -> Unit,
) {
    // The same padding, corner radius and surfaceVariant colour are used by the attachment and
    // batch strips, so stacked strips line up.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(modifier = Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 2dp by 30dp primary-coloured bar marks the quoted text.
            Box(
                Modifier
                    .size(width = 2.dp, height = 30.dp)
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(2.dp)),
            )
            // weight(1f) gives the text whatever width is left, so the close button is never
            // pushed off screen.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 5.dp)) {
                Text("Replying to $senderName", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                // A non-null indicator is joined to the text with a space, so indicator "Photo"
                // and text "hi" give "Photo hi". A null indicator leaves the text alone. Long text
                // is cut to one line with an ellipsis.
                Text(
                    listOfNotNull(indicator, text).joinToString(" "),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // This only calls onCancel; the reply stays until the caller clears it.
            TextButton(onClick = onCancel) { Text("✕") }
        }
    }
}

/** The single file picked for sending, with its view-once switch. */
@Composable
internal fun AttachmentPreview(
    attachment: PendingAttachmentUi,
    viewOnce: Boolean,
    onViewOnceChange: (Boolean) -> Unit,
    onRemove: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The test is a case-sensitive prefix match, so only MIME types starting with
            // lowercase "image/" get a thumbnail.
            if (attachment.mimeType.startsWith("image/")) {
                PhotoPickerThumbnail(attachment)
                Spacer(Modifier.width(8.dp))
            } else {
                // Any other type shows the glyph attachmentGlyph picks for its MIME type.
                Text(attachmentGlyph(attachment.mimeType), modifier = Modifier.padding(end = 8.dp), style = MaterialTheme.typography.titleLarge)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(attachment.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The kind and the size come from mediaLabel and sizeLabel, joined by a middle
                // dot.
                Text(
                    "${mediaLabel(attachment.mimeType)} · ${sizeLabel(attachment.sizeBytes)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The box shows the viewOnce it was given. A tap only calls onViewOnceChange,
                    // so nothing changes until the caller passes a new value.
                    Checkbox(checked = viewOnce, onCheckedChange = onViewOnceChange)
                    Text("View once", style = MaterialTheme.typography.labelMedium)
                }
            }
            // Removal is left entirely to the caller.
            TextButton(onClick = onRemove) { Text("Remove") }
        }
    }
}

/** The photos picked for one batch; the view-once switch applies to every photo in it. */
@Composable
internal fun PhotoBatchPreview(
    photos: List<PendingAttachmentUi>,
    viewOnce: Boolean,
    sending: Boolean,
    onViewOnceChange: (Boolean) -> Unit,
    onRemove: (PendingAttachmentUi) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(modifier = Modifier.padding(6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The heading text comes from photoBatchLabel, based only on the number of photos.
                Text(Formatting.photoBatchLabel(photos.size), modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                // The switch is disabled while sending, so the flag for a batch in flight cannot
                // change.
                Checkbox(checked = viewOnce, onCheckedChange = onViewOnceChange, enabled = !sending)
                Text("View once", style = MaterialTheme.typography.labelMedium)
            }
            // Keyed by URI, so a removed photo takes its tile with it.
            LazyRow {
                // LazyRow needs unique keys, so each photo in a batch must have its own URI.
                items(photos, key = { it.uri }) { photo ->
                    Column { with(PhotoBatchItemContent(photo, sending, onRemove)) { Content() } }
                }
            }
        }
    }
}

/** A square thumbnail of a picked photo; until it loads, or when it cannot, a plain tile. */
@Composable
internal fun PhotoPickerThumbnail(photo: PendingAttachmentUi) {
    val context = LocalContext.current
    // Keying on the URI resets the bitmap to null when the photo changes, so the previous photo's
    // image is not shown for the new one.
    val thumb = remember(photo.uri) { mutableStateOf<Bitmap?>(null) }
    // The effect restarts when the URI changes, which cancels an unfinished load. loadThumbnail
    // writes its result into thumb.
    LaunchedEffect(photo.uri) { loadThumbnail(context, photo, thumb) }
    // This is read once so the null check smart-casts the bitmap.
    val bitmap = thumb.value
    val shape = RoundedCornerShape(8.dp)
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = photo.displayName,
            modifier = Modifier.size(64.dp).clip(shape),
            contentScale = ContentScale.Crop,
        )
    } else {
        // The placeholder has the same 64dp size and shape as the image, so the row does not shift
        // when the bitmap arrives.
        Box(
            Modifier.size(64.dp).clip(shape).background(MaterialTheme.colorScheme.surface),
            contentAlignment = Alignment.Center,
        ) { Text("▣", style = MaterialTheme.typography.titleLarge) }
    }
}
