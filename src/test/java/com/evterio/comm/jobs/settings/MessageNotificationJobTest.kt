package com.evterio.comm.jobs.settings

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.core.notifications.MessageNotificationIdentity
import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.jobs.messaging.MessagingStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Message notifications from the start: the app started from its manifest against the backend stand-in, signed in
 * as Ann with Bob and Cid trusted contacts on devices of their own (see [MessagingStage]). Their
 * messages come in over realtime and are announced (AnonIncogNotificationCenter.showNewMessages,
 * then reconcileMessageNotifications, which adds the summary for two conversations); Ann taps
 * Bob's notification, his chat opens and is read, and the reconciliation withdraws his
 * notification and the summary while Cid's stays.
 */
@RunWith(AppStartRunner::class)
class MessageNotificationJobTest {
    private val backend get() = server.backend

    @Test
    fun aMessageNotificationShowsOnArrivalAndIsWithdrawnOnceRead() {
        val stage = MessagingStage(backend)
        shadowOf(stage.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        stage.start()
        val cid = MessagingStage.Peer(backend, stage.application, "Cid Peer", "CIDPEER").apply { befriend(stage.annId) }
        stage.openChatWith(cid)
        stage.openChatWith(stage.bob)
        val withBob = MessageNotificationIdentity.forConversation(stage.conversationWith(stage.bob))
        val withCid = MessageNotificationIdentity.forConversation(stage.conversationWith(cid))
        val notifications = shadowOf(stage.application.getSystemService(NotificationManager::class.java))
        fun shown(id: Int): Notification? = notifications.getNotification(id)

        stage.bob.send(stage.conversationWith(stage.bob), "north gate at nine")
        stage.frames(30) { shown(withBob) != null }
        // The default privacy (Generic) names neither sender nor text.
        assertEquals("1 new message", shown(withBob)!!.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
        cid.send(stage.conversationWith(cid), "bring the rope")
        stage.frames(30) { shown(withCid) != null && shown(SUMMARY) != null }
        assertTrue(stage.application.getSharedPreferences("anonincog_message_alerts_v1", 0).all.size >= 2)

        // Ann taps Bob's notification: his chat opens on screen and is read.
        stage.controller.newIntent(shadowOf(shown(withBob)!!.contentIntent).savedIntent)
        stage.frames(30) { shown(withBob) == null && shown(SUMMARY) == null }
        assertNotNull(shown(withCid))
        stage.stop()
    }

    companion object {
        /** AnonIncogNotificationCenter's summary of two or more unread conversations. */
        private const val SUMMARY = 2100

        @ClassRule @JvmField val server = StandInServerRule()
    }
}
