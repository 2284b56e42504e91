/*
 * Schedules DisappearingMessageWorker through WorkManager. scheduleNext sets one delayed run for
 * the earliest expiry in the DAO. scheduleNow queues an immediate run under a separate unique
 * name, so neither call replaces the other's pending request.
 */
package com.evterio.comm.data.sync

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.evterio.comm.data.local.dao.MessageDao
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DisappearingMessageScheduler @Inject constructor(
    @ApplicationContext private val context: Context,
    private val messages: MessageDao,
) {
    suspend fun scheduleNext() {
        // When no message has an expiry, nothing is enqueued and any earlier pending run stays as
        // it is.
        val nextExpiry = messages.nextExpiryAt() ?: return
        // An expiry already in the past clamps to 0, so the work runs at once. An expiry 5_000 ms
        // ahead gives a 5_000 ms delay.
        val delay = maxOf(0L, nextExpiry - System.currentTimeMillis())
        // REPLACE drops the earlier pending run, so only the latest computed expiry is waited for.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "anonincog-disappearing-next",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<DisappearingMessageWorker>()
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build(),
        )
    }

    fun scheduleNow() {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "anonincog-disappearing-now",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<DisappearingMessageWorker>().build(),
        )
    }
}
