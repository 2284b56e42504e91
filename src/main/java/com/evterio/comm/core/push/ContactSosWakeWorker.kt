/*
 * Posts a high-priority alert for an incoming contact SOS event. `enqueue` checks both ids and
 * schedules one unique, network-bound, expedited job per recipient and event. `doWork` checks
 * twice that both the signed-in account and the stored local identity match the recipient: once
 * before loading the event, contact and direct channel, and again afterwards. It then posts a
 * notification that opens that channel and disappears at the event's expiry. `getForegroundInfo`
 * supplies the quiet notification WorkManager shows when expedited work runs in the foreground.
 * `createChannel` runs before either notification is built.
 */
package com.evterio.comm.core.push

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
import androidx.hilt.work.HiltWorker
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.evterio.comm.R
import com.evterio.comm.app.MainActivity
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.LocalIdentityDao
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.feature.chat.ContactSosChatRepository

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

@HiltWorker
class ContactSosWakeWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val auth: SupabaseAuthManager,
    private val identity: LocalIdentityDao,
    private val sos: ContactSosChatRepository,
    private val contacts: ContactDao,
    private val channels: ChannelDao,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Missing input can never succeed, so it ends as failure and is not retried.
        val eventId = inputData.getString("event_id") ?: return Result.failure()
        val recipient = inputData.getString("recipient_user_id") ?: return Result.failure()
        // Retries go through the 30-second exponential backoff set in enqueue.
        if (!auth.ensureAuthenticated()) return Result.retry()
        // An alert meant for another account is finished as success, so it is not retried and
        // nothing is shown.
        if (auth.remoteUserId() != recipient) return Result.success()
        val local = identity.get()
        if (local?.remoteUserId != recipient) return Result.success()

        return try {
            // A missing, outgoing, cancelled or expired event ends quietly as success; an
            // expiresAt equal to now counts as expired because it is not after now.
            val event = sos.forEvent(eventId) ?: return Result.success()
            if (event.outgoing || event.cancelledAt != null || !Instant.parse(event.expiresAt).isAfter(Instant.now())) {
                Result.success()
            } else {
                // The contact or channel may not be stored locally yet, so these cases retry
                // rather than drop the alert.
                val contact = contacts.getByRemoteId(event.peerUserId) ?: return Result.retry()
                val channel = channels.getDirectForContact(contact.id) ?: return Result.retry()
                // The signed-in account may have changed while loading; only alert the intended recipient.
                if (auth.remoteUserId() != recipient) return Result.success()
                val finalLocal = identity.get()
                if (finalLocal?.remoteUserId != recipient) return Result.success()
                // On API 33+ a denied notification permission means nothing can be shown, so the
                // work finishes instead of retrying.
                if (Build.VERSION.SDK_INT >= 33 &&
                    ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) return Result.success()
                val manager = applicationContext.getSystemService(NotificationManager::class.java)
                    ?: return Result.success()
                createChannel(manager)
                val title = "SOS from ${event.senderCallsign.take(100)}"
                // Nulls are dropped by listOfNotNull and blanks by the filter, while the location
                // and sent lines are always present; category "Medical", subOption null and
                // message "" give "Medical\nLocation not attached\nSent: …".
                val body = listOfNotNull(
                    event.category,
                    event.subOption,
                    event.message,
                    if (event.latitude != null && event.longitude != null) "Location: ${event.latitude}, ${event.longitude}" else "Location not attached",
                    "Sent: ${event.createdAt}",
                ).filter(String::isNotBlank).joinToString("\n")
                // The same id serves as notification id and PendingIntent request code, so a rerun
                // for one event replaces its notification and intent instead of adding another,
                // and setOnlyAlertOnce keeps that replacement silent.
                val id = "contact-sos:$eventId".hashCode()
                val intent = Intent(applicationContext, MainActivity::class.java).apply {
                    // These flags reuse a running MainActivity rather than stacking a new one on
                    // top of it.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("open_destination", "channels")
                    putExtra("open_channel_id", channel.id)
                }
                // FLAG_UPDATE_CURRENT refreshes the extras of a matching earlier PendingIntent;
                // FLAG_IMMUTABLE is required from API 31.
                val pending = PendingIntent.getActivity(applicationContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                NotificationManagerCompat.from(applicationContext).notify(
                    id,
                    NotificationCompat.Builder(applicationContext, CHANNEL)
                        .setSmallIcon(R.drawable.ic_stat_anonincog)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                        .setContentIntent(pending)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setTimeoutAfter((Instant.parse(event.expiresAt).toEpochMilli() - System.currentTimeMillis()).coerceAtLeast(1))
                        .build(),
                )
                Result.success()
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // Other errors, such as a malformed expiresAt, retry while runAttemptCount is 0 to 4
            // and fail on the sixth run.
            if (runAttemptCount < 5) Result.retry() else Result.failure()
        }
    }

    /**
     * The id is derived from event_id so jobs for different events get different ids; without
     * input the text becomes "contact-sos-fg:null".
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        applicationContext.getSystemService(NotificationManager::class.java)?.let(::createChannel)
        return ForegroundInfo(
            "contact-sos-fg:${inputData.getString("event_id")}".hashCode(),
            NotificationCompat.Builder(applicationContext, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_anonincog)
                .setContentTitle("Contact SOS")
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build(),
        )
    }

    /**
     * Creating a channel with an id that already exists keeps the user's own settings for it.
     */
    private fun createChannel(manager: NotificationManager) {
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Contact SOS", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Emergency details sent directly to you by AnonIncog contacts"
            enableVibration(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
        })
    }

    companion object {
        /**
         * Changing this id creates a new channel, and user settings on the old channel do not
         * carry over.
         */
        private const val CHANNEL = "anonincog_contact_sos_v1"
        /**
         * Ids that are not 36 hex digits or dashes are dropped silently. The unique name with KEEP
         * ignores a repeat push for the same pair while its job is still pending or running.
         */
        fun enqueue(context: Context, id: String, recipient: String) {
            val uuid = Regex("^[0-9a-fA-F-]{36}$")
            if (!uuid.matches(id) || !uuid.matches(recipient)) return
            WorkManager.getInstance(context).enqueueUniqueWork(
                "contact-sos:$recipient:$id",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<ContactSosWakeWorker>()
                    .setInputData(workDataOf("event_id" to id, "recipient_user_id" to recipient))
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build(),
            )
        }
    }
}
