/*
 * Queues photos one at a time in list order and reports the outcome through the attachment send
 * state; the first failure stops the batch, so later photos are never queued.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.repository.RemoteResult
import kotlin.coroutines.cancellation.CancellationException

/** Queues every selected photo as a separate attachment; only the first carries the caption and reply. */
internal suspend fun ChatViewModel.sendPhotoBatch(
    photos: List<PhotoBatchItem>,
    caption: String,
    destructTimer: DestructTimer,
    replyToMessageId: String?,
    viewOnce: Boolean,
) {
    // Counts successful queues; it picks the photo that gets the caption and reply (count zero)
    // and is reported on error or completion.
    var queuedCount = 0
    suspend fun queuePhoto(item: PhotoBatchItem) = attachmentRepo.queue(
        channelId = channelId,
        localUri = item.localUri,
        displayName = item.displayName,
        mimeType = item.mimeType,
        reportedSize = item.sizeBytes,
        caption = if (queuedCount == 0) caption else "",
        timer = destructTimer,
        replyToId = if (queuedCount == 0) replyToMessageId else null,
        viewOnce = viewOnce,
    )
    for (photo in photos) {
        // Cancellation is rethrown so the coroutine stops; any other exception ends the batch with
        // a BatchError carrying how many photos were already queued.
        val queued = runCatching { queuePhoto(photo) }
            .getOrElse { cause ->
                if (cause is CancellationException) throw cause
                _attachmentSend.value = AttachmentSendState.BatchError(
                    queuedCount,
                    userFriendly(cause.message ?: "The photo could not be queued."),
                )
                return
            }
        when (queued) {
            is RemoteResult.Success -> queuedCount += 1
            is RemoteResult.Failure -> {
                _attachmentSend.value =
                    AttachmentSendState.BatchError(queuedCount, userFriendly(queued.message))
                return
            }
        }
    }
    // Reached only when every photo succeeds; an empty list reports BatchQueued(0).
    _attachmentSend.value = AttachmentSendState.BatchQueued(queuedCount)
}
