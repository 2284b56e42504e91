/*
 * Acts on the current attachment-open state. Idle does nothing and Working clears any shown error.
 * Ready builds an intent for the attachment and launches it, and Error shows the state's message.
 * Ready and Error are then handed back through vm.consumeAttachmentOpenState(). A view-once
 * attachment also records its id for cleanup and is marked consumed in the view model.
 */
package com.evterio.comm.feature.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.evterio.comm.feature.media.SecureMediaViewerActivity

internal fun runAttachmentOpenEffect(
    context: Context,
    vm: ChatViewModel,
    attachmentViewerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    attachmentOpen: State<AttachmentOpenState>,
    attachmentError: MutableState<String?>,
    pendingViewOnceCleanupId: MutableState<String?>,
) {
    when (val state = attachmentOpen.value) {
        AttachmentOpenState.Idle -> Unit
        is AttachmentOpenState.Working -> attachmentError.value = null
        is AttachmentOpenState.Ready -> {
            val uri = Uri.parse(state.uri)
            // The MIME prefix chooses the target. For example, "video/mp4" opens in
            // SecureMediaViewerActivity, while "application/pdf" falls through to a chooser of
            // external apps.
            val intent = if (
                state.mimeType.startsWith("image/") ||
                state.mimeType.startsWith("video/") ||
                state.mimeType.startsWith("audio/")
            ) {
                // The view_once and attachment_id extras pass this state's fields to the viewer,
                // and read permission is granted on the uri.
                Intent(context, SecureMediaViewerActivity::class.java)
                    .setDataAndType(uri, state.mimeType)
                    .putExtra("view_once", state.viewOnce)
                    .putExtra("attachment_id", state.attachmentId)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                // The chooser lets the user pick among the apps that handle ACTION_VIEW for this
                // type.
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, state.mimeType)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .let { Intent.createChooser(it, "Open attachment") }
            }
            try {
                Log.i("AnonIncogAttachment", "stage=open_started")
                // This is paired with completeExternalActivity in the catch block, so a failed
                // launch does not leave the external activity begun.
                vm.beginExternalActivity()
                if (state.viewOnce) {
                    // The cleanup id is set before launching and cleared again if no viewer
                    // exists, so it stays set only when a launch was dispatched.
                    pendingViewOnceCleanupId.value = state.attachmentId
                }
                attachmentViewerLauncher.launch(intent)
                if (state.viewOnce) {
                    // View-once attachments count as consumed as soon as the viewer is launched.
                    vm.markViewOnceConsumed(state.attachmentId)
                }
                Log.i("AnonIncogAttachment", "stage=open_dispatched")
            } catch (e: ActivityNotFoundException) {
                pendingViewOnceCleanupId.value = null
                vm.completeExternalActivity()
                Log.i("AnonIncogAttachment", "stage=open_failed code=NO_COMPATIBLE_VIEWER")
                attachmentError.value = "No installed app can open this file type."
            }
            // This runs after both a dispatched and a failed launch, so each Ready state is
            // consumed exactly once here.
            vm.consumeAttachmentOpenState()
        }
        is AttachmentOpenState.Error -> {
            attachmentError.value = state.message
            vm.consumeAttachmentOpenState()
        }
    }
}
