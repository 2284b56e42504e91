/*
 * Reads a picked image's bytes and MIME type and hands them to the view model as the group avatar.
 */
package com.evterio.comm.feature.channels

import android.content.Context
import android.net.Uri
import com.evterio.comm.feature.communities.readCommunityImage

internal suspend fun pickManagedImage(context: Context, uri: Uri, vm: GroupDetailsViewModel) {
    // Unreadable images are ignored.
    val (bytes, mime) = readCommunityImage(context, uri) ?: return
    vm.updateAvatar(bytes, mime)
}
