/*
 * Feeds every state from the upload's state flow into an UploadProgressCollector, which updates
 * the attachment's progress.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.data.local.entity.MessageAttachmentEntity

import io.github.jan.supabase.storage.resumable.ResumableUpload

internal class UploadProgressObserver(
    private val upload: ResumableUpload,
    private val source: SupabaseMessageRemoteDataSource,
    private val localAttachment: MessageAttachmentEntity
) {
    suspend operator fun invoke() {
        // collect suspends while the flow is active, so invoke returns only when collection ends
        // or is cancelled.
        upload.stateFlow.collect(
            UploadProgressCollector(source, localAttachment)
        )
    }
}
