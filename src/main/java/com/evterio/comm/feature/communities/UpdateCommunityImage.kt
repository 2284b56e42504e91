/*
 * Reads the picked image's bytes and MIME type, then passes them to the view model's avatar
 * update.
 */
package com.evterio.comm.feature.communities

import android.content.Context
import android.net.Uri

internal suspend fun updateCommunityImage(
    context: Context,
    uri: Uri,
    vm: CommunitiesViewModel,
) {
    // A null read result ends the update silently, without calling the view model.
    val (bytes, mimeType) = readCommunityImage(context, uri) ?: return
    vm.updateAvatar(bytes, mimeType)
}
