/*
 * Draws the chat's saved wallpaper cropped to fill and at 58% opacity, or nothing when the path is
 * null, missing, empty or cannot be decoded.
 */
package com.evterio.comm.feature.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.io.File

@Composable
fun ChatWallpaperLayer(wallpaperPath: String?, modifier: Modifier = Modifier) {
    // The decode runs again only when the path changes; a failed decode gives null, and the
    // composable returns without drawing.
    val bitmap = remember(wallpaperPath) {
        wallpaperPath
            ?.let(::File)
            ?.takeIf { file -> file.isFile && file.length() > 0L }
            ?.let { file -> BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }) }
    } ?: return

    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = null,
        modifier = modifier.alpha(0.58f),
        contentScale = ContentScale.Crop,
    )
}
