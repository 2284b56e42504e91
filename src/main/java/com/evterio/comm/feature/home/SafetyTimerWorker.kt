/*
 * Background job that runs when the safety timer's delay ends. It rechecks the stored deadline,
 * then builds a high-importance channel and a notification that opens MainActivity. It posts that
 * notification under the store's notification id so that SafetyTimerStore.cancel can dismiss it.
 */
package com.evterio.comm.feature.home

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evterio.comm.R
import com.evterio.comm.app.MainActivity

class SafetyTimerWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val deadline = SafetyTimerStore.get(applicationContext).deadline()
        // Skips when the timer was cancelled (deadline 0) or moved later. The five-second slack
        // allows the job to run slightly early: a deadline of 103_000 with now at 100_000 still
        // fires.
        if (deadline <= 0L || deadline > System.currentTimeMillis() + 5_000L) return Result.success()

        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(CHANNEL, "Safety timer", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Local AnonIncog safety timer expiry"
        }
        // Creating a channel that already exists does not duplicate it, so repeating this on every
        // run is fine.
        manager.createNotificationChannel(channel)

        val intent = Intent(applicationContext, MainActivity::class.java)
        // Android 12 and later require an explicit mutability flag, and UPDATE_CURRENT refreshes
        // any existing intent with request code 0.
        val pending = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(R.drawable.anonincog_comms_icon)
            .setContentTitle("Safety timer expired")
            .setContentText("Open Comms to check in or use Panic Mode.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        // On Android 13 and later, if POST_NOTIFICATIONS is not granted, nothing is shown but the
        // job still reports success, so it is not retried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return Result.success()
        NotificationManagerCompat.from(applicationContext).notify(SafetyTimerStore.NOTIFICATION_ID, notification)
        return Result.success()
    }

    private companion object {
        const val CHANNEL = "anonincog_safety_timer"
    }
}
