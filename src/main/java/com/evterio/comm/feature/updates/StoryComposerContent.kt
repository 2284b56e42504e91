/*
 * Shows the attachment panel of a story composer for one prepared media item. A photo is decoded
 * from its file and shown; any other kind gets a video summary row. Preview, crop and remove
 * buttons follow, and a video with a positive duration also gets a trim slider. The caller owns
 * all state: it supplies the media, the busy flag and a shared MutableState holding the trim range
 * in seconds, and gets user actions back through the callbacks. While mediaBusy is true, every
 * control is disabled.
 */
package com.evterio.comm.feature.updates

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * trimRange holds seconds within 0..durationSeconds. The slider writes it and the Trim button
 * reads it, so the caller sees drag changes directly through the shared state.
 */
internal class StoryComposerContent(
    private val selectedMedia: PreparedUpdateMedia,
    private val durationSeconds: Float,
    private val mediaBusy: Boolean,
    private val trimRange: MutableState<ClosedFloatingPointRange<Float>>,
    private val preview: (PreparedUpdateMedia) -> Unit,
    private val crop: () -> Unit,
    private val clearMedia: () -> Unit,
    private val trim: (startMs: Long, endMs: Long) -> Unit,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only the exact kind "photo" gets an image preview. Every other kind falls to the
            // video row, but the trim section below also requires exactly "video".
            if (selectedMedia.kind == "photo") {
                // Keying on path and size decodes the file once per distinct file instead of on
                // every recomposition. A different size at the same path forces a fresh decode.
                val bitmap = remember(selectedMedia.file.absolutePath, selectedMedia.sizeBytes) {
                    BitmapFactory.decodeFile(selectedMedia.file.absolutePath)?.asImageBitmap()
                }
                // If decoding yields null (an unreadable or non-image file), no preview is drawn
                // and only the buttons appear.
                bitmap?.let { ready ->
                    Image(
                        bitmap = ready,
                        contentDescription = "Story photo preview",
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 260.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.VideoFile, contentDescription = null, modifier = Modifier.size(34.dp))
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Video ready", fontWeight = FontWeight.SemiBold)
                        Text(formatDuration(selectedMedia.durationMs), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Remembering the lambda keeps one onClick instance until preview or the media
                // changes.
                FilledTonalButton(onClick = remember(preview, selectedMedia) { { preview(selectedMedia) } }, enabled = !mediaBusy) { Text("Preview") }
                if (selectedMedia.kind == "photo") OutlinedButton(onClick = crop, enabled = !mediaBusy) { Text("Crop") }
                IconButton(onClick = clearMedia, enabled = !mediaBusy) { Icon(Icons.Default.Close, contentDescription = "Remove attachment") }
            }
            // A zero or negative duration would make an empty 0f..0f slider range, so the trim
            // section is hidden then.
            if (selectedMedia.kind == "video" && durationSeconds > 0f) {
                Text("Trim", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                val range = trimRange.value
                RangeSlider(
                    value = range,
                    onValueChange = remember(trimRange) { { value: ClosedFloatingPointRange<Float> -> trimRange.value = value } },
                    enabled = !mediaBusy,
                    valueRange = 0f..durationSeconds,
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    val current = trimRange.value
                    // Seconds become milliseconds by truncation; for example, 1.2345 s shows as
                    // 1234 ms formatted.
                    Text(
                        "${formatDuration((current.start * 1000f).toLong())} – ${formatDuration((current.endInclusive * 1000f).toLong())}",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(
                        onClick = remember(trim, trimRange) { {
                            val latest = trimRange.value
                            // Bounds go to the caller in whole milliseconds, matching the label
                            // above.
                            trim(
                                (latest.start * 1000f).toLong(),
                                (latest.endInclusive * 1000f).toLong(),
                            )
                        } },
                        enabled = !mediaBusy && current.endInclusive - current.start >= 0.5f,
                    ) { Text("Trim") }
                }
            }
        }
    }
}
