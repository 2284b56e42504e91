/*
 * Keeps one safety-timer deadline in private SharedPreferences and pairs it with one unique
 * WorkManager job that runs SafetyTimerWorker when the delay ends. start writes the deadline
 * before enqueuing so the worker can read it, and cancel clears the deadline, the job and any
 * shown notification.
 */
package com.evterio.comm.feature.home

import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

internal class SafetyTimerStore private constructor(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * 0 means no timer is set.
     */
    fun deadline(): Long = prefs.getLong(KEY_DEADLINE, 0L)

    fun start(minutes: Int): Long {
        val delayMillis = TimeUnit.MINUTES.toMillis(minutes.toLong())
        val deadline = System.currentTimeMillis() + delayMillis
        prefs.edit().putLong(KEY_DEADLINE, deadline).apply()
        val request = OneTimeWorkRequest.Builder(SafetyTimerWorker::class.java)
            .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
            .build()
        // REPLACE drops any earlier timer job, so restarting moves the alarm instead of adding a
        // second one.
        WorkManager.getInstance(context).enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, request)
        return deadline
    }

    fun cancel() {
        prefs.edit().remove(KEY_DEADLINE).apply()
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    companion object {
        const val NOTIFICATION_ID = 1_396_786_757
        const val WORK = "anonincog-home-safety-timer"
        private const val PREFS = "anonincog_home_safety_timer_v1"
        private const val KEY_DEADLINE = "deadline"

        /**
         * Wraps the application context so the store does not hold on to an Activity.
         */
        fun get(context: Context): SafetyTimerStore = SafetyTimerStore(context.applicationContext)
    }
}
