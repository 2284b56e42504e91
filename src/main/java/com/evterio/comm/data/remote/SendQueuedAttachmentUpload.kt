/*
 * Sends an encrypted attachment file as a resumable Storage upload to the row's storage path, with
 * a child coroutine reporting progress and a registry hook keyed by attachment id for
 * cancellation.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.data.attachment.AttachmentTransferCancellationRegistry
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import io.github.jan.supabase.storage.BucketApi
import io.github.jan.supabase.storage.createOrContinueUpload
import java.io.File
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun sendQueuedAttachmentUpload(
    storageBucket: BucketApi,
    remoteAttachmentRow: MessageAttachmentWriteRow,
    encryptedAttachmentFile: File,
    localAttachment: MessageAttachmentEntity,
    source: SupabaseMessageRemoteDataSource,
) {
    coroutineScope {
        val upload =
            storageBucket.resumable.createOrContinueUpload(
                remoteAttachmentRow.storagePath,
                encryptedAttachmentFile,
            )
        // Registered before uploading starts so a cancel request during the transfer reaches this
        // upload.
        AttachmentTransferCancellationRegistry.register(localAttachment.id) { upload.cancel() }
        val progressJob = launch { UploadProgressObserver(upload, source, localAttachment)() }
        try {
            upload.startOrResumeUploading()
        } finally {
            AttachmentTransferCancellationRegistry.clear(localAttachment.id)
            // Stops the observer even when the upload throws, so coroutineScope does not wait on
            // it.
            progressJob.cancelAndJoin()
        }
    }
}
