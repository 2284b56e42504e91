package com.evterio.comm.data.sync

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit

/**
 * Drains the pending outbox through [RemoteMessagingRepository.syncPendingOutbox].
 *
 * Result mapping: a successful sync is `success()`; a retryable failure is
 * `retry()` so WorkManager backs off; a non-retryable failure is `failure()`
 * carrying only the safe error code.
 */
@HiltWorker
class OutboxWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val remote: RemoteMessagingRepository,
) : CoroutineWorker(context, params) {

    /**
     * Each run drains the whole pending outbox. A retry is rescheduled under the same unique work
     * name, so no second queue entry is created.
     */
    override suspend fun doWork(): Result =
        when (val outcome = remote.syncPendingOutbox()) {
            is RemoteResult.Success -> Result.success()
            is RemoteResult.Failure ->
                if (outcome.retryable) {
                    // Retry delay follows the backoff set in enqueue: 30 s, then doubling per
                    // attempt (60 s, 120 s, …), up to WorkManager's maximum.
                    Result.retry()
                } else {
                    // Non-retryable: surface only the safe error code.
                    Result.failure(workDataOf("safe_error" to outcome.code))
                }
        }

    /**
     * The fixed name "inrange-outbox" keeps at most one drain queued or running. REPLACE cancels
     * an existing one and starts fresh; KEEP leaves it untouched. Runs wait until a network is
     * connected.
     */
    companion object {
        /**
         * Enqueues one unique drain run that requires a connected network and
         * backs off exponentially. [replace] chooses REPLACE over KEEP for an
         * already pending run.
         */
        fun enqueue(context: Context, replace: Boolean = true): Operation =
            WorkManager.getInstance(context).enqueueUniqueWork(
                "inrange-outbox",
                if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<OutboxWorker>()
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build(),
            )
    }
}
