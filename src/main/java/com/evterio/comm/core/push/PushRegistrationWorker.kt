/*
 * Background job that refreshes the current push token through CommsPushTokenRegistrar once a
 * network is connected. enqueue schedules one uniquely named request, replacing any unfinished
 * one, and doWork retries a failed refresh with exponential backoff a limited number of times
 * before ending the work.
 */
package com.evterio.comm.core.push

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit

@HiltWorker
class PushRegistrationWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val registrar: CommsPushTokenRegistrar,
) : CoroutineWorker(context, params) {
    /**
     * runAttemptCount starts at 0, so failed attempts 0 to 3 return retry and the fifth failure
     * returns success, ending the work without a failed state.
     */
    override suspend fun doWork(): Result =
        if (registrar.refreshCurrentToken()) Result.success()
        else if (runAttemptCount < MAX_RETRIES) Result.retry()
        else Result.success()

    companion object {
        private const val WORK = "anonincog-comms-push-registration"
        private const val MAX_RETRIES = 4

        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(PushRegistrationWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
