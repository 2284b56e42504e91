/*
 * Receives each resumable upload state and writes it as "Uploading" progress for the local
 * attachment through the source's attachment store.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.data.local.entity.MessageAttachmentEntity

import io.github.jan.supabase.storage.resumable.ResumableUploadState

import kotlinx.coroutines.flow.FlowCollector

internal class UploadProgressCollector(
    private val source: SupabaseMessageRemoteDataSource,
    private val localAttachment: MessageAttachmentEntity
) : FlowCollector<ResumableUploadState> {
    /**
     * Worked example: progress 0.5 gives 10 + 40 = 50, and a progress above 1 is capped at 90 by
     * coerceIn.
     */
    override suspend fun emit(value: ResumableUploadState) {
        // Upload progress is mapped onto the 10..90 range of the attachment progress.
        source.attachments.updateProgress(
            localAttachment.id,
            "Uploading",
            10 + (value.progress * 80.0).toInt().coerceIn(0, 80)
        )
    }
}
