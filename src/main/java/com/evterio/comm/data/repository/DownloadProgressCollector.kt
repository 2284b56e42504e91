/*
 * Turns download status events into stored progress for one attachment, mapping received bytes
 * onto a percentage and saving it with the status Downloading.
 */
package com.evterio.comm.data.repository

import com.evterio.comm.data.local.entity.MessageAttachmentEntity

import io.github.jan.supabase.storage.DownloadStatus

import kotlinx.coroutines.flow.FlowCollector

internal class DownloadProgressCollector(
    private val repository: AttachmentRepository,
    private val attachment: MessageAttachmentEntity,
) : FlowCollector<DownloadStatus> {
    override suspend fun emit(status: DownloadStatus) {
        // Other status types, and progress with a non-positive length, are skipped, which also
        // avoids dividing by zero.
        if (status is DownloadStatus.Progress && status.contentLength > 0L) {
            // The download covers the 5..65 percent range of the overall progress.
            val percent = ((status.totalBytesReceived.toDouble() / status.contentLength.toDouble()) * 60).toInt().coerceIn(0, 60) + 5
            repository.attachments.updateProgress(
                attachment.id,
                "Downloading",
                percent,
            )
        }
    }
}
