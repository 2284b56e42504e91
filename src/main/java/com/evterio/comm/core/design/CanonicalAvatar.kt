/*
 * Draws a circular avatar that shows a remote image when one loads, and otherwise the label's
 * initial. The trimmed HTTPS URL is looked up in AvatarBitmapCache first. On a miss, loadAvatar
 * runs on the IO dispatcher and any non-null result is put back in the cache. The state is keyed
 * on the URL, so a successful load recomposes the Surface into its image branch.
 */
package com.evterio.comm.core.design

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CanonicalAvatar(
    avatarUrl: String?,
    label: String,
    size: Dp = 40.dp,
) {
    // Only HTTPS avatar URLs are loaded; anything else falls back to the initial.
    val url = avatarUrl?.trim()?.takeIf { it.startsWith("https://", ignoreCase = true) }
    val bitmap = remember(url) { mutableStateOf(url?.let { AvatarBitmapCache.get(it) }) }
    LaunchedEffect(url) {
        // A cache hit has already filled the state, so no request is made.
        if (url == null || bitmap.value != null) return@LaunchedEffect
        // A failed load leaves the state null, so the initial stays on screen and nothing is
        // cached.
        bitmap.value = withContext(Dispatchers.IO) { loadAvatar(url) }
        bitmap.value?.let { AvatarBitmapCache.put(url, it) }
    }

    Surface(
        modifier = Modifier.size(size),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        val loaded = bitmap.value
        if (loaded != null) {
            Image(
                bitmap = loaded.asImageBitmap(),
                contentDescription = "$label profile image",
                contentScale = ContentScale.Crop,
                modifier = Modifier.clip(CircleShape),
            )
        } else {
            Box(contentAlignment = Alignment.Center) {
                // Example: the label " ada" shows "A", and a blank label shows "?".
                Text(label.trim().firstOrNull()?.uppercase() ?: "?")
            }
        }
    }
}

/**
 * Returns null on failure, because runCatching absorbs connection, timeout and HTTP-error
 * exceptions, and decodeStream gives null for data it cannot decode.
 */
private fun loadAvatar(url: String): Bitmap? =
    runCatching {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // Connect and read limits of 5000 ms cap how long each load can block its IO thread.
            connectTimeout = 5000
            readTimeout = 5000
            instanceFollowRedirects = true
        }
        connection.inputStream.use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
