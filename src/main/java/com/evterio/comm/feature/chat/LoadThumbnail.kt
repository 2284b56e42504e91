/*
 * Fetches a 176x176 preview bitmap for a pending attachment off the main thread and writes it, or
 * null, into the caller's Compose state.
 */
package com.evterio.comm.feature.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Size
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadThumbnail(
    context: Context,
    photo: PendingAttachmentUi,
    thumb: MutableState<Bitmap?>,
) {
    val bitmap = withContext(Dispatchers.IO) {
        // Any failure, such as an unreadable URI, yields null instead of throwing.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.contentResolver.loadThumbnail(
                    Uri.parse(photo.uri),
                    Size(176, 176),
                    null,
                )
            } else {
                // Below Android Q no thumbnail is loaded.
                null
            }
        }.getOrNull()
    }
    thumb.value = bitmap
}
