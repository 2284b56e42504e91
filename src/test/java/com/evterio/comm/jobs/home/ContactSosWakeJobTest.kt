package com.evterio.comm.jobs.home

import com.evterio.comm.jobs.StandInServerRule
import android.Manifest
import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.core.push.AnonIncogFirebaseMessagingService
import com.evterio.comm.jobs.messaging.MessagingStage
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.backend.obj
import standin.backend.rpc.SosRpcs

/**
 * A contact's SOS wakes the app from a push: the worker it queues finds the event, the synced
 * contact and the chat with them, and posts an alarm notification that opens that chat. A push
 * with a malformed id queues nothing; one for another account, and a cancelled SOS, post nothing.
 */
@RunWith(AppStartRunner::class)
class ContactSosWakeJobTest {
    /**
     * Lateinit so that close can tell whether the test got as far as starting the stage.
     */
    private lateinit var stage: MessagingStage

    @After
    fun close() {
        if (::stage.isInitialized) stage.stop()
    }

    /** An SOS [from] sent to [to], as the sending app stores it. */
    private fun sos(from: String, to: String, cancelled: Boolean = false): String {
        // The same random id becomes the row's event_id and is what a push carries, which lets the
        // queued worker find the row.
        val id = UUID.randomUUID().toString()
        // cancelled_at is null for a live SOS and the current instant for a cancelled one;
        // expires_at is 1800 seconds (30 minutes) after now.
        backend.db.insert(SosRpcs.CONTACT_EVENTS, obj(
            "event_id" to id, "sender_user_id" to from, "recipient_user_id" to to, "sender_callsign" to "BOBPEER",
            "category" to "Medical", "sub_option" to "Injury", "message" to "Fell on the trail", "latitude" to 61.5, "longitude" to 8.25,
            "created_at" to Instant.now().toString(), "expires_at" to Instant.now().plusSeconds(1800).toString(),
            "cancelled_at" to if (cancelled) Instant.now().toString() else null,
        ))
        return id
    }

    /**
     * A data-only message with event_type, event_id and recipient_user_id, passed directly to
     * onMessageReceived on the given service instance.
     */
    private fun push(service: AnonIncogFirebaseMessagingService, eventId: String, recipient: String) =
        service.onMessageReceived(RemoteMessage.Builder("standin@fcm.googleapis.com").setData(mapOf(
            "event_type" to "contact_sos", "event_id" to eventId, "recipient_user_id" to recipient,
        )).build())

    /**
     * get() blocks on the future; an empty list means nothing was queued under
     * contact-sos:<recipient>:<eventId>.
     */
    private fun work(recipient: String, eventId: String) =
        WorkManager.getInstance(stage.application).getWorkInfosForUniqueWork("contact-sos:$recipient:$eventId").get()

    @Test
    fun j59AContactsSosPushPostsAnAlarmThatOpensTheirChat() {
        stage = MessagingStage(backend).start()
        shadowOf(stage.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The channel id returned here is what the alarm's content intent is checked against at
        // the end.
        val chat = stage.openChatWith(stage.bob)
        val notifications = shadowOf(stage.application.getSystemService(NotificationManager::class.java)!!)
        val service = Robolectric.buildService(AnonIncogFirebaseMessagingService::class.java).create().get()

        // With a malformed id, no unique work exists under its name afterwards.
        push(service, "not-an-event-id", stage.annId)
        assertTrue(work(stage.annId, "not-an-event-id").isEmpty())

        val live = sos(stage.bob.id, stage.annId)
        val cancelled = sos(stage.bob.id, stage.annId, cancelled = true)
        // A recipient id that is not the signed-in account.
        val someoneElse = UUID.randomUUID().toString()
        push(service, live, stage.annId)
        push(service, cancelled, stage.annId)
        push(service, live, someoneElse)
        // Frames run until each of the three unique works holds exactly one entry in SUCCEEDED;
        // the cancelled and other-account pushes still queue and finish, they just post no alarm.
        stage.announceNetwork()
        stage.frames { listOf(work(stage.annId, live), work(stage.annId, cancelled), work(someoneElse, live)).all { it.singleOrNull()?.state == WorkInfo.State.SUCCEEDED } }

        // single fails if more than one notification titled "SOS from" was posted, so neither the
        // cancelled SOS nor the other account's push may have produced one.
        val alarm = notifications.allNotifications.single { it.extras.getString("android.title")?.startsWith("SOS from") == true }
        assertEquals("SOS from BOBPEER", alarm.extras.getString("android.title"))
        // The first four text lines come from the row: category, sub-option, message, then the
        // coordinates 61.5 and 8.25.
        assertEquals(listOf("Medical", "Injury", "Fell on the trail", "Location: 61.5, 8.25"),
            alarm.extras.getCharSequence("android.text").toString().lines().take(4))
        assertEquals("anonincog_contact_sos_v1", alarm.channelId)
        // savedIntent is the Intent wrapped in the PendingIntent; its extras route a tap to the
        // channels destination and the chat opened earlier.
        val opens = shadowOf(alarm.contentIntent).savedIntent
        assertEquals("channels" to chat, opens.getStringExtra("open_destination") to opens.getStringExtra("open_channel_id"))
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
