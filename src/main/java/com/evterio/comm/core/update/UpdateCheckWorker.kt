/*
 * Runs a background update check through AppUpdateManager and posts an update notification at most
 * once per release version code. WorkManager calls doWork, which maps the check result onto a
 * worker Result: a successful check may notify, and a failed check is retried only when the
 * failure is marked retryable. The companion schedules an hourly periodic run and a one-off
 * immediate run, both of which need a connected network. Each is enqueued under its own unique
 * name with KEEP, so scheduling again does not replace work that is already queued. The version
 * code last notified is kept in private SharedPreferences, so it carries over between runs.
 */
package com.evterio.comm.core.update

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter
import com.evterio.comm.domain.repository.RemoteResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit

@HiltWorker
class UpdateCheckWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val updates: AppUpdateManager,
    private val notifications: AnonIncogNotificationCenter
) : CoroutineWorker(context, params) {
    /**
     * A non-retryable failure is reported as success, so WorkManager does not retry it and
     * periodic work waits for the next hourly run.
     */
    override suspend fun doWork(): Result = when (val result = updates.check()) {
        is RemoteResult.Success -> {
            val action = result.value
            if (action is UpdateAction.Available) notifyOnce(action.release)
            Result.success()
        }
        is RemoteResult.Failure -> if (result.retryable) Result.retry() else Result.success()
    }

    private fun notifyOnce(release: AppRelease) {
        val prefs = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The default of -1 means nothing has been notified yet. If 42 is stored, a release with
        // code 42 returns here, while 43 (or any other code, even a lower one) notifies and stores
        // the new code.
        if (prefs.getLong(KEY_LAST_NOTIFIED, -1L) == release.versionCode) return
        notifications.showAppUpdate(release.versionName, release.releaseNotes)
        // The code is stored only after the notification is shown, so if showAppUpdate throws,
        // nothing is recorded and a later run tries again.
        prefs.edit().putLong(KEY_LAST_NOTIFIED, release.versionCode).apply()
    }

    companion object {
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(1, TimeUnit.HOURS)
                .setConstraints(constraints())
                .build()
            // KEEP ignores this request while periodic work with the same name exists, so calling
            // schedule on every start does not reset the hourly timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun enqueueNow(context: Context) {
            // Exponential backoff starting at 30 seconds applies when doWork returns retry, so
            // waits run about 30 s, 60 s, 120 s and so on.
            val request = OneTimeWorkRequestBuilder<UpdateCheckWorker>()
                .setConstraints(constraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // With KEEP, a request made while an earlier immediate check is still pending or
            // running is dropped.
            WorkManager.getInstance(context).enqueueUniqueWork(
                STARTUP_WORK,
                ExistingWorkPolicy.KEEP,
                request
            )
        }

        private fun constraints(): Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        private const val PERIODIC_WORK = "anonincog-comms-update-check"
        private const val STARTUP_WORK = "anonincog-comms-update-check-now"
        private const val PREFS = "anonincog_update_notifications"
        private const val KEY_LAST_NOTIFIED = "last_notified_version"
    }
}
