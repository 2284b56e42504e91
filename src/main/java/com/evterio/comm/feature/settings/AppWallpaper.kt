/*
 * Shows a user-chosen image as a full-screen backdrop and provides a settings block to pick,
 * preview and clear it. Both composables collect the view model's path flow, and the settings
 * block also collects its busy flow. Each decodes the file at that path into a bitmap only when
 * the path changes. The system content picker returns a uri that is passed to save, and the clear
 * button calls clear.
 */
package com.evterio.comm.feature.settings

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import java.io.File

@Composable
fun AppWallpaperLayer(model: AppWallpaperViewModel = hiltViewModel()) {
    val path by model.path.collectAsState()
    // Decoding reruns only when path changes. A null path, a missing or non-regular file, or a
    // zero-length file gives null, and the elvis return then makes the whole layer draw nothing.
    val bitmap = remember(path) {
        val file = path?.let(::File)?.takeIf { it.isFile && it.length() > 0L } ?: return@remember null
        // decodeFile returns null for bytes it can't decode, which also ends the layer early.
        // ARGB_8888 requests full colour with an alpha channel.
        BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888 })
    } ?: return
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = null,
        modifier = Modifier.fillMaxSize().alpha(0.72f),
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun AppWallpaperSetting(model: AppWallpaperViewModel = hiltViewModel()) {
    val path by model.path.collectAsState()
    val busy by model.busy.collectAsState()
    // GetContent yields null when the user backs out without choosing, so only a real uri reaches
    // save.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) model.save(uri)
    }
    val preview = remember(path) {
        // The file checks match the layer, but decoding uses default options. A null result leaves
        // the preview out.
        path?.let(::File)?.takeIf { it.isFile && it.length() > 0L }?.let { BitmapFactory.decodeFile(it.absolutePath) }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("APP WALLPAPER", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
        Text(
            if (!path.isNullOrBlank()) "Custom wallpaper active · stored locally/private" else "No wallpaper selected · stored locally/private",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (preview != null) {
            Image(
                bitmap = preview.asImageBitmap(),
                contentDescription = "Selected app wallpaper preview",
                modifier = Modifier.fillMaxWidth().height(120.dp),
                contentScale = ContentScale.Crop,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The button is disabled while busy is true, so a new pick can't be launched then.
            OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !busy) {
                // Busy takes precedence in the label. Otherwise a non-blank path shows CHANGE and
                // no path shows CHOOSE WALLPAPER.
                Text(if (busy) "SAVING…" else if (!path.isNullOrBlank()) "CHANGE" else "CHOOSE WALLPAPER")
            }
            // The clear button appears only when a non-blank path is present, and it is disabled
            // while busy is true.
            if (!path.isNullOrBlank()) {
                TextButton(onClick = model::clear, enabled = !busy) { Text("CLEAR") }
            }
        }
    }
}
