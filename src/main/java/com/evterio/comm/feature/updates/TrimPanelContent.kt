/*
 * Shows the editing panel for one picked story media item and passes user actions to callbacks
 * supplied by the caller. A photo is decoded from its file and drawn scaled to fit, while any
 * other kind gets a video icon with its formatted duration and size. The trim range lives in a
 * MutableState owned by the caller, so slider drags write straight into it and the time label and
 * Trim button read it back on the next recomposition. The slider and every button are disabled
 * while mediaBusy is true, and trimming converts the chosen seconds to whole milliseconds before
 * calling trim.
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
 * durationSeconds sets the slider's upper bound, while trim receives start and end in
 * milliseconds, so the same range is held in seconds here and in milliseconds at the callback.
 */
@Composable
internal fun TrimPanelContent(
    selectedMedia: PreparedUpdateMedia,
    durationSeconds: Float,
    mediaBusy: Boolean,
    trimRange: MutableState<ClosedFloatingPointRange<Float>>,
    preview: (PreparedUpdateMedia) -> Unit,
    crop: () -> Unit,
    clearMedia: () -> Unit,
    trim: (Long, Long) -> Unit,
) {
                                Column(
                                    modifier = Modifier.padding(10.dp),
                                    verticalArrangement = Arrangement.spacedBy(7.dp),
                                ) {
                                    // Kind is compared as a plain string, so any value other than
                                    // "photo" falls into the video branch, but the trim controls
                                    // below appear only for exactly "video".
                                    if (selectedMedia.kind == "photo") {
                                        // Keying remember on both path and size makes the decode
                                        // run again when either changes, and skips it on ordinary
                                        // recompositions, since decoding a full file is costly.
                                        val bitmap = remember(selectedMedia.file.absolutePath, selectedMedia.sizeBytes) {
                                            BitmapFactory.decodeFile(selectedMedia.file.absolutePath)?.asImageBitmap()
                                        }
                                        // decodeFile yields null when the file cannot be decoded,
                                        // and then no preview and no error message are shown,
                                        // leaving only the buttons.
                                        if (bitmap != null) {
                                            Image(
                                                bitmap = bitmap,
                                                contentDescription = "Selected story photo preview",
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .heightIn(max = 220.dp),
                                                contentScale = ContentScale.Fit,
                                            )
                                        }
                                    } else {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Icon(Icons.Default.VideoFile, contentDescription = null, modifier = Modifier.size(34.dp))
                                            Spacer(Modifier.width(8.dp))
                                            // The weight lets the text column take the row width
                                            // left after the fixed 34 dp icon and 8 dp spacer.
                                            Column(Modifier.weight(1f)) {
                                                Text("Video preview ready", fontWeight = FontWeight.SemiBold)
                                                Text(
                                                    "${formatDuration(selectedMedia.durationMs)} · ${formatSize(selectedMedia.sizeBytes)}",
                                                    style = MaterialTheme.typography.bodySmall,
                                                )
                                            }
                                        }
                                    }

                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    ) {
                                        FilledTonalButton(
                                            onClick = { preview(selectedMedia) },
                                            enabled = !mediaBusy,
                                        ) { Text("Preview") }
                                        // Crop is offered only for photos, while Preview and
                                        // delete appear for every kind.
                                        if (selectedMedia.kind == "photo") {
                                            OutlinedButton(
                                                onClick = crop,
                                                enabled = !mediaBusy,
                                            ) { Text("Crop") }
                                        }
                                        IconButton(
                                            onClick = clearMedia,
                                            enabled = !mediaBusy,
                                        ) { Icon(Icons.Default.Close, contentDescription = "Delete media permanently") }
                                    }

                                    // A zero duration would make the slider range 0f..0f, which is
                                    // why the trim controls are hidden unless the duration is
                                    // positive.
                                    if (selectedMedia.kind == "video" && durationSeconds > 0f) {
                                        Text(
                                            text = "Trim video",
                                            color = MaterialTheme.colorScheme.primary,
                                            style = MaterialTheme.typography.labelMedium,
                                        )
                                        // Each drag replaces the whole range in the shared state,
                                        // so the caller sees the new start and end at once without
                                        // a separate commit step.
                                        RangeSlider(
                                            value = trimRange.value,
                                            onValueChange = { trimRange.value = it },
                                            valueRange = 0f..durationSeconds,
                                            enabled = !mediaBusy,
                                        )
                                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                            // Seconds become milliseconds for formatting, so a
                                            // start of 12.5f is passed as 12500.
                                            Text(
                                                text = "${formatDuration((trimRange.value.start * 1000f).toLong())} \u2013 ${formatDuration((trimRange.value.endInclusive * 1000f).toLong())}",
                                                style = MaterialTheme.typography.bodySmall,
                                                modifier = Modifier.weight(1f),
                                            )
                                            TextButton(
                                                onClick = {
                                                    trimSelected(trim, trimRange)
                                                },
                                                enabled = !mediaBusy && trimRange.value.endInclusive - trimRange.value.start >= 0.5f,
                                            ) { Text("Trim") }
                                        }
                                    }
                                }
}

// Passes the selected range to the trim callback in milliseconds.
private fun trimSelected(trim: (Long, Long) -> Unit, state: MutableState<ClosedFloatingPointRange<Float>>) {
    // toLong drops the fractional part, so 1.2345 seconds becomes 1234.5 and then 1234
    // milliseconds, and both ends are read from the same state value at click time.
    trim((state.value.start * 1000f).toLong(), (state.value.endInclusive * 1000f).toLong())
}
