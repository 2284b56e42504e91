/*
 * Shows an image attachment inline in a chat message, or a text fallback with retry and open
 * buttons. A produceState coroutine, keyed on the attachment id and a reload counter, asks the
 * view model for a preview URI. It reads the image bounds, then decodes a downsampled bitmap on
 * the IO dispatcher. When a bitmap exists it is drawn and tapping it calls onOpen; otherwise the
 * fallback's "Load photo" button bumps the counter, which restarts the load.
 */
package com.evterio.comm.feature.chat

import android.graphics.BitmapFactory
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

@Composable
fun InlineImageMessage(
    attachment: MessageAttachmentEntity,
    vm: ChatViewModel,
    onOpen: () -> Unit
) {
    val context = LocalContext.current
    // Resets to 0 when the attachment id changes; incrementing it changes a produceState key,
    // which cancels and relaunches the load.
    var reloadNonce by remember(attachment.id) { mutableIntStateOf(0) }
    val bitmap = produceState<Bitmap?>(initialValue = null, key1 = attachment.id, key2 = reloadNonce) {
        // View-once attachments are never decoded here, so the bitmap stays null and only the
        // fallback shows.
        if (attachment.viewOnce) {
            return@produceState
        }
        try {
            val uri = vm.imagePreviewUri(attachment.id) ?: return@produceState
            value = withContext(Dispatchers.IO) {
                // The first pass fills only the dimensions into opts and allocates no pixels.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it, null, opts) }
                val max = 640
                var sample = 1
                // The sample doubles until both sides fit within 640: 3000x2000 gives 1500, then
                // 750, then 375x250 at sample 8.
                while (opts.outWidth / sample > max || opts.outHeight / sample > max) sample *= 2
                opts.inJustDecodeBounds = false
                opts.inSampleSize = sample
                // A fresh stream is opened because the first was consumed; a null result from
                // either step leaves no bitmap.
                context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it, null, opts) }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation from a key change or leaving composition is not
            // swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            // A failed load keeps the current value; the user can retry or open the file.
        }
    }.value

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = attachment.displayName,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp).clickable { onOpen() },
            )
        } else {
            Text("Photo · ${attachment.displayName}")
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                TextButton(
                    onClick = { reloadNonce++ },
                    content = { Text("Load photo") },
                )
                // This passes the same callback used when tapping a loaded image.
                TextButton(
                    onClick = onOpen,
                    content = { Text("Open as file") },
                )
            }
        }
    }
}
