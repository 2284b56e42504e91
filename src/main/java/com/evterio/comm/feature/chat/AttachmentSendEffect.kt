/*
 * Acts on the attachment send state by resetting or restoring the composer's state holders, then
 * calls vm.consumeAttachmentSendState() for each handled case. A single attachment and a photo
 * batch each have their own pending holder, pendingAttachmentSubmission or pendingPhotoBatch,
 * which is read here to restore or clear the draft. Any other state falls to else and is left
 * unconsumed.
 */
package com.evterio.comm.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.evterio.comm.domain.model.Message

import kotlin.Pair

internal fun runAttachmentSendEffect(
    vm: ChatViewModel,
    attachmentSend: State<AttachmentSendState>,
    pendingAttachmentSubmission: MutableState<PendingAttachmentSubmissionUi?>,
    attachmentError: MutableState<String?>,
    selectedAttachment: MutableState<PendingAttachmentUi?>,
    text: MutableState<String>,
    attachmentViewOnce: MutableState<Boolean>,
    messages: State<List<Message>>,
    replyTo: MutableState<Message?>,
    pendingPhotoBatch: MutableState<PendingPhotoBatchSubmissionUi?>,
    selectedPhotos: MutableState<List<PendingAttachmentUi>>,
    burnOnLeave: MutableState<Boolean>,
    sendNotice: MutableState<Pair<String, Boolean>?>,
) {
    when (val state = attachmentSend.value) {
        AttachmentSendState.Queued -> {
            pendingAttachmentSubmission.value = null
            attachmentError.value = null
            vm.consumeAttachmentSendState()
        }
        is AttachmentSendState.Error -> {
            val pending = pendingAttachmentSubmission.value
            // The failed attachment is put back only when the composer is empty. A different
            // attachment or text the user started since sending is therefore never overwritten.
            if (
                pending != null &&
                selectedAttachment.value == null &&
                text.value.isBlank()
            ) {
                selectedAttachment.value = pending.attachment
                attachmentViewOnce.value = pending.viewOnce
                text.value = pending.caption
                // The reply target is looked up by id in the current message list, and becomes
                // null if that message is no longer there.
                replyTo.value = pending.replyToId?.let { replyId ->
                    messages.value.firstOrNull { it.id == replyId }
                }
                vm.onComposerChanged(text.value.isNotBlank())
            }
            // This is cleared whether or not the draft was restored.
            pendingAttachmentSubmission.value = null
            attachmentError.value = state.message
            vm.consumeAttachmentSendState()
        }
        is AttachmentSendState.BatchQueued -> {
            pendingPhotoBatch.value = null
            selectedPhotos.value = emptyList()
            attachmentViewOnce.value = false
            text.value = ""
            replyTo.value = null
            burnOnLeave.value = false
            vm.onComposerChanged(false)
            attachmentError.value = null
            // For example, a count of 1 gives "1 photo queued securely" and 3 gives "3 photos
            // queued securely". The false flag matches the queued notice in runSendStateEffect,
            // which uses true for errors.
            sendNotice.value =
                "${state.count} photo${if (state.count == 1) "" else "s"} queued securely" to false
            vm.consumeAttachmentSendState()
        }
        is AttachmentSendState.BatchError -> {
            val pending = pendingPhotoBatch.value
            if (pending != null) {
                // drop removes the first queuedCount photos, which were already queued. For
                // example, 5 pending photos with a queuedCount of 2 leave the last 3 selected.
                selectedPhotos.value = pending.photos.drop(state.queuedCount)
                // The caption and reply are cleared only when part of the batch went out. With a
                // queuedCount of 0 the whole draft stays as it was.
                if (state.queuedCount > 0) {
                    text.value = ""
                    replyTo.value = null
                    vm.onComposerChanged(false)
                }
            }
            pendingPhotoBatch.value = null
            // For example, a queuedCount of 2 and the message "Network down" give "2 photos
            // queued; Network down. Unsent photos are still selected."
            attachmentError.value =
                if (state.queuedCount > 0) {
                    "${state.queuedCount} photo${if (state.queuedCount == 1) "" else "s"} queued; " +
                        "${state.message}. Unsent photos are still selected."
                } else {
                    "${state.message}. Your selected photos are unchanged."
                }
            vm.consumeAttachmentSendState()
        }
        else -> Unit
    }
}
