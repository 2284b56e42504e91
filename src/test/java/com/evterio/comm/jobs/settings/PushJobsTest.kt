package com.evterio.comm.jobs.settings

import android.Manifest
import android.util.Base64
import com.evterio.comm.app.AppStartRunner
import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evterio.comm.core.notifications.MessageNotificationIdentity
import com.evterio.comm.core.push.PushSyncWorker
import com.evterio.comm.core.push.PushWakeEvent
import com.evterio.comm.domain.model.RealtimeState
import com.evterio.comm.core.push.AnonIncogFirebaseMessagingService
import com.evterio.comm.core.security.RealMessageCryptoManager
import com.evterio.comm.domain.model.CryptoResult
import com.evterio.comm.jobs.StandInServerRule
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.backend.nowIso
import standin.backend.obj
import standin.backend.str

/**
 * The push jobs as Android starts them: push receipt, wake and sync
 * (direct in the foreground, PushSyncWorker in the background, and the worker's own run), the
 * app-update wake's notification, and the keeping of a new Firebase installation id for
 * registration; in the app started from its manifest against the backend stand-in, with a
 * signed-in, unlocked account whose device is registered.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PushJobsTest {
    private val backend get() = server.backend

    private fun receipts(app: SettingsApp, eventId: String) =
        backend.db.select("comms_push_receipts") { it.str("event_id") == eventId && it.str("user_id") == app.userId }.mapNotNull { it.str("stage") }.toSet()

    /** A contact's message to this account, its key wrapped for [device], as the server holds it. */
    private fun serverMessage(app: SettingsApp, device: String, conversation: String, peer: String, text: String): String {
        val peerDevice = UUID.randomUUID().toString()
        val messageId = UUID.randomUUID().toString()
        val keys = RealMessageCryptoManager(app.application)
        val sent = (keys.encryptForDevices(text, messageId, conversation, peer, peerDevice,
            mapOf(device to keys.publicKeyset())) as CryptoResult.Success).value
        fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
        backend.db.insert("message_key_envelopes", obj("message_id" to messageId, "device_id" to device,
            "encrypted_key" to b64(sent.envelopes.getValue(device)), "key_version" to 1))
        backend.db.insert("messages", obj("id" to messageId, "conversation_id" to conversation, "sender_user_id" to peer,
            "sender_device_id" to peerDevice, "client_message_id" to UUID.randomUUID().toString(), "ciphertext" to b64(sent.ciphertext),
            "ciphertext_nonce" to b64(sent.nonce), "encryption_version" to 2, "edit_revision" to 0, "burn_mode" to "off", "created_at" to nowIso()))
        return messageId
    }

    /**
     * Whether [stage] of [eventId] was acknowledged: recorded on the server, or kept in the app's
     * queue for the next flush when the call could not go out at once (a session being refreshed).
     */
    private fun acknowledged(app: SettingsApp, eventId: String, stage: String): Boolean =
        stage in receipts(app, eventId) || app.application.getSharedPreferences("anonincog_push_receipts", 0).all.values
            .filterIsInstance<Set<*>>().flatten().any { eventId in it.toString() && stage in it.toString() }

    private fun wake(vararg data: Pair<String, String>) = RemoteMessage.Builder("standin@fcm.googleapis.com").setData(mapOf(*data)).build()

    @Test
    fun pushWakesAreAcknowledgedAndSyncedInForegroundAndBackground() {
        val app = SettingsApp(backend, "push.tester@mail.example", registered = true)
        shadowOf(app.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val device = runBlocking { app.application.localIdentityManager.getOrCreate().deviceId }
        val peer = UUID.randomUUID().toString()
        val conversation = UUID.randomUUID().toString()
        backend.db.insert("conversations", obj("id" to conversation, "type" to "direct"))
        backend.db.insert("conversation_members", obj("conversation_id" to conversation, "user_id" to app.userId))
        backend.db.insert("conversation_members", obj("conversation_id" to conversation, "user_id" to peer))
        val messageId = serverMessage(app, device, conversation, peer, "rendezvous moved to 18:00")

        // FCM delivers the wake to the app's messaging service, the app in the foreground: synced
        // at once and acknowledged at each stage.
        val service = Robolectric.buildService(AnonIncogFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(wake("event_type" to "message", "event_id" to messageId, "conversation_id" to conversation,
            "recipient_user_id" to app.userId))
        app.waitFor("message synced and acknowledged") { acknowledged(app, messageId, "device_synced") }
        assertNotNull(runBlocking { service.messageDao.getByRemoteId(messageId) })
        assertTrue(acknowledged(app, messageId, "device_received"))

        // A wake without its event id is dropped.
        service.onMessageReceived(wake("event_type" to "message", "conversation_id" to conversation))
        assertTrue(app.application.diagnostics.entries.value.any { "ignored invalid wake event" in it })

        // An app-update wake: shown at once, acknowledged as posted.
        val updateEvent = UUID.randomUUID().toString()
        service.onMessageReceived(wake("event_type" to "app_update", "event_id" to updateEvent, "version_name" to "0.9.60", "version_code" to "200"))
        app.waitFor("update wake acknowledged") { acknowledged(app, updateEvent, "notification_posted") }

        // In the background: the wake is handed to PushSyncWorker (queued for the app's WorkManager,
        // to run once the network is up) with a bounded direct sync beside it, which stores it.
        app.controller.pause().stop()
        val later = serverMessage(app, device, conversation, peer, "bring the spare radio")
        service.onMessageReceived(wake("event_type" to "message", "event_id" to later, "conversation_id" to conversation,
            "recipient_user_id" to app.userId))
        assertTrue(WorkManager.getInstance(app.application).getWorkInfosForUniqueWork("anonincog-push:message:${app.userId}:$later").get().isNotEmpty())
        app.waitFor("background wake received and stored") {
            acknowledged(app, later, "device_received") && runBlocking { service.messageDao.getByRemoteId(later) } != null
        }

        // PushSyncWorker's own run, as the app's WorkManager (its Hilt worker factory) runs it once
        // the network is up, the socket closed: a wake handed only to the worker is synced,
        // acknowledged and announced.
        app.waitFor("socket closed") { app.application.realtime.state.value == RealtimeState.Disconnected }
        val third = serverMessage(app, device, conversation, peer, "the north gate is locked")
        PushSyncWorker.enqueue(app.application, PushWakeEvent.Message(third, conversation, 1, app.userId))
        app.waitFor("push sync work done") {
            app.announceNetwork()
            WorkManager.getInstance(app.application).getWorkInfosForUniqueWork("anonincog-push:message:${app.userId}:$third").get()
                .singleOrNull()?.state == WorkInfo.State.SUCCEEDED
        }
        assertNotNull(runBlocking { service.messageDao.getByRemoteId(third) })
        assertTrue(acknowledged(app, third, "device_synced"))
        assertTrue(app.application.diagnostics.entries.value.any { "MESSAGE_COMPLETE" in it && third.take(8) in it })
        val notification = shadowOf(app.application.getSystemService(NotificationManager::class.java))
            .getNotification(MessageNotificationIdentity.forConversation(conversation))
        assertEquals("3 new messages", notification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString())

        // A new Firebase installation id is kept for the registration worker; a cut-off one is not.
        service.onRegistered("short-fid")
        service.onRegistered("standin-fid-0123456789")
        val kept = app.application.getSharedPreferences("anonincog_push_registration_v1", 0).all.values
        assertTrue(kept.toString(), "standin-fid-0123456789" in kept && "short-fid" !in kept)
        app.controller.destroy()
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
    }
}
