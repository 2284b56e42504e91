/*
 * Turns a cross-app event and its alert decision into a posted or cancelled Android notification.
 * reconcile either cancels every id the event may be shown under, or it checks notification
 * permission, creates the channels, picks one channel, builds the text and posts under an id
 * hashed from eventId. Events from sister SOS sources get text from CrossAppSosPresentation, and
 * other events take it from CrossAppNotificationPolicy. Tapping the notification opens
 * MainActivity with an encoded crossAppAlert route as an extra.
 */
package com.evterio.comm.core.crossapp

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.evterio.comm.R
import com.evterio.comm.app.MainActivity

class CrossAppAlertNotificationPresenter(private val context: Context) {
    fun reconcile(event: CrossAppEvent, decision: CrossAppAlertDecision) {
        val id = notificationId(event)
        // Cleared or suppressed presentations cancel every id this event may have been posted under.
        if (!decision.displayInAlerts || !decision.postAndroidNotification || event.shouldClearPresentation) {
            cancelAllIdentities(event)
            return
        }
        // On API 33 and above without the POST_NOTIFICATIONS grant it returns with nothing posted
        // and nothing cancelled, so any earlier notification for this event stays as it was.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        // This runs on every post; creating a channel whose id already exists does not reset the
        // importance or sound the user has set for it.
        ensureChannels()
        // Order matters: a decision without sound and vibration lands on the silent channel even
        // for a verified critical SOS, which would otherwise get the critical channel.
        val channelId = when {
            !decision.soundAndVibrate -> CHANNEL_SILENT
            CrossAppSosPresentation.isVerifiedCritical(event) -> CHANNEL_CRITICAL
            else -> CHANNEL_STANDARD
        }
        val title = title(event)
        val body = body(event)
        // Encoding keeps the colons in ids such as comms:message:42 from being read as route
        // syntax.
        val route = "crossAppAlert/${Uri.encode(event.eventId)}"
        // With the notification id as request code, each event gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the route extra when the same event is posted again.
        val contentIntent = PendingIntent.getActivity(
            context,
            id,
            Intent(context, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP; putExtra("open_destination", route) },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Posting the same id again replaces the notification and, with setOnlyAlertOnce, does not
        // alert again; priority only matters on versions without channels.
        NotificationManagerCompat.from(context).notify(id, NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_comms).setContentTitle(title)
            .setContentText(body).setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(contentIntent).setAutoCancel(true).setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_ALARM).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(if (decision.soundAndVibrate) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW).build())
    }

    fun cancel(event: CrossAppEvent) = cancelAllIdentities(event)

    private fun cancelAllIdentities(event: CrossAppEvent) {
        // Sweeps every id this event may have been posted under, whatever channel was used.
        val manager = NotificationManagerCompat.from(context)
        // The set drops duplicate hashes so each id is cancelled once, and a null or blank
        // sourceEventRef adds no id.
        setOf(
            notificationId(event),
            event.eventId.hashCode(),
            event.sourceEventRef?.takeIf(String::isNotBlank)?.let { "cross-app:$it".hashCode() },
            event.sourceEventRef?.takeIf(String::isNotBlank)?.hashCode(),
        ).filterNotNull().forEach(manager::cancel)
    }

    private fun title(event: CrossAppEvent): String {
        if (event.originalSourceApp in CrossAppApps.sisterSosSources) {
            // For a RED event the title reads as the source label followed by " · RED SOS"; any
            // other severity gives " · SOS".
            val policyLabel = if (CrossAppSosPresentation.severity(event) == CrossAppSosSeverity.RED) "RED SOS" else "SOS"
            return CrossAppSosPresentation.sourceLabel(event) + " · " + policyLabel
        }
        return CrossAppNotificationPolicy.presentation(event).title
    }

    private fun body(event: CrossAppEvent): String {
        if (event.originalSourceApp in CrossAppApps.sisterSosSources) {
            // Null parts and a blank sender name are dropped before joining with " · "; the
            // location note needs both latitude and longitude, so one coordinate alone adds
            // nothing.
            return listOfNotNull(
                CrossAppSosPresentation.reasonLabel(event),
                event.senderDisplayName?.takeIf(String::isNotBlank),
                "Location available in Comms".takeIf { event.latitude != null && event.longitude != null },
            ).joinToString(" · ")
        }
        return CrossAppNotificationPolicy.presentation(event).body
    }
    /**
     * The same eventId always maps to the same id, which both posting and the cancel sweep rely
     * on.
     */
    private fun notificationId(event: CrossAppEvent): Int = "cross-app:${event.eventId}".hashCode()

    private fun ensureChannels() {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(NotificationChannel(CHANNEL_STANDARD, "Cross-app alerts", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Eligible alerts from trusted Northwind apps"
            enableVibration(true)
        })
        manager.createNotificationChannel(NotificationChannel(CHANNEL_CRITICAL, "Critical cross-app SOS", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "User-authorized verified RED SOS interruptions"
            enableVibration(true)
        })
        manager.createNotificationChannel(NotificationChannel(CHANNEL_SILENT, "Silent cross-app alerts", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Visible cross-app alerts without sound or vibration"
            setSound(null, null); enableVibration(false)
        })
    }

    private companion object {
        const val CHANNEL_STANDARD = "anonincog_cross_app_alerts_v1"
        const val CHANNEL_CRITICAL = "anonincog_cross_app_critical_sos_v1"
        const val CHANNEL_SILENT = "anonincog_cross_app_silent_v1"
    }
}
