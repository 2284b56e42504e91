package com.evterio.comm.feature.channels

import android.content.Context
import android.net.Uri

/**
 * The avatar changes only after the image has been read successfully.
 */
private suspend fun pickManagedImage(context: Context, uri: Uri, vm: GroupDetailsViewModel) {
    // Unreadable images are ignored.
    val (bytes, mime) = readManagedImage(context, uri) ?: return
    vm.updateAvatar(bytes, mime)
}
