/*
 * Downloads one attachment in the background through WorkManager and retries it when a failure is
 * transient. The companion's enqueue submits a request keyed by the attachment id, and WorkManager
 * starts it only when a network is connected. doWork reads that id back and maps the repository's
 * result to success, retry or a failure carrying an error code in its output data. cancel uses the
 * same unique name as enqueue, so it stops the request enqueue made for that id.
 */
package com.evterio.comm.data.sync

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.evterio.comm.data.repository.AttachmentRepository
import com.evterio.comm.domain.repository.RemoteResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit

@HiltWorker
class AttachmentDownloadWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val attachments: AttachmentRepository,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // A missing or blank id fails at once instead of retrying, because no later attempt could
        // supply one.
        val attachmentId = inputData.getString(KEY_ATTACHMENT_ID)?.takeIf { it.isNotBlank() }
            ?: return Result.failure(workDataOf(KEY_SAFE_ERROR to "ATTACHMENT_ID_REQUIRED"))
        return when (val file = attachments.openAttachment(attachmentId, true)) {
            is RemoteResult.Success -> Result.success()
            is RemoteResult.Failure -> {
                // Cancellation is checked before the retryable flag, so a cancelled download ends
                // even when its failure is marked retryable.
                if (file.code == "ATTACHMENT_CANCELLED") {
                    Result.failure(workDataOf(KEY_SAFE_ERROR to file.code))
                } else if (file.retryable) {
                    Result.retry()
                } else {
                    Result.failure(workDataOf(KEY_SAFE_ERROR to file.code))
                }
            }
        }
    }

    companion object {
        private const val KEY_ATTACHMENT_ID = "attachment_id"
        private const val KEY_SAFE_ERROR = "safe_error"

        /**
         * KEEP makes a second enqueue for the same id do nothing while the first request is still
         * pending or running. Exponential backoff waits about 30 s, then 60 s, then 120 s, and so
         * on.
         */
        fun enqueue(context: Context, attachmentId: String) =
            WorkManager.getInstance(context).enqueueUniqueWork(
                workName(attachmentId),
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<AttachmentDownloadWorker>()
                    .setInputData(workDataOf(KEY_ATTACHMENT_ID to attachmentId))
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build(),
            )

        fun cancel(context: Context, attachmentId: String) =
            WorkManager.getInstance(context).cancelUniqueWork(workName(attachmentId))

        /**
         * Building the name from the attachment id gives each attachment its own unique work.
         */
        private fun workName(attachmentId: String) = "anonincog-attachment-download-$attachmentId"
    }
}
