package com.evterio.comm.data.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.evterio.comm.data.local.dao.MessageAttachmentDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.RemoteResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit

/**
 * Deletes already-burned outgoing messages remotely. The local record is only
 * released after remote confirmation or the server's "MESSAGE_MISSING" result;
 * any other failure makes the work retry.
 */
class DisappearingRemoteCleanupWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val messages: MessageDao,
    private val attachments: MessageAttachmentDao,
    private val remote: MessageRemoteDataSource,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        var retry = false
        // A failed message does not stop the loop, so later messages are still attempted.
        messages.burnedOutgoingAwaitingRemote().forEach { message ->
            when (val result = remote.deleteForEveryone(message.id)) {
                is RemoteResult.Success -> {
                    // Attachment rows are released only once remote deletion is confirmed.
                    attachments.deleteForMessage(message.id)
                    messages.markBurnRemoteConfirmed(message.id)
                }
                is RemoteResult.Failure -> {
                    // A missing message has nothing left to delete remotely, so it counts as done.
                    // Retrying could not succeed.
                    if (result.code == "MESSAGE_MISSING") {
                        attachments.deleteForMessage(message.id)
                        messages.markBurnRemoteConfirmed(message.id)
                    } else retry = true
                }
            }
        }
        // Any other failure retries the whole run with backoff.
        return if (retry) Result.retry() else Result.success()
    }

    companion object {
        fun enqueue(context: Context) {
            // The remote delete needs a connection, so the work waits until one is available.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Exponential backoff starting at 30 seconds: 30, 60, 120 seconds and so on.
            val work = OneTimeWorkRequest.Builder(DisappearingRemoteCleanupWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                .build()
            // REPLACE swaps out a pending or running request with the same name, so burns made
            // during a run are still handled and repeated burns never stack duplicate jobs.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "anonincog-disappearing-remote-cleanup",
                ExistingWorkPolicy.REPLACE,
                work,
            )
        }
    }
}
