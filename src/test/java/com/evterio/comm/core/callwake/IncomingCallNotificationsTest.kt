/*
 * Checks under Robolectric how IncomingCallNotifications builds an incoming-call notification:
 * which channel it picks, how its channels are set up, when it attaches a full-screen intent, and
 * which numbers it gives missed calls. Each test builds a notification through the local incoming
 * helper, then reads back the channel id, the intent or the flags. DND is switched through
 * CommsDoNotDisturb on the shared application context, so it is one of the inputs whose effect
 * these tests compare.
 */
package com.evterio.comm.core.callwake

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import com.evterio.comm.core.settings.CommsDoNotDisturb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IncomingCallNotificationsTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * The call, session and caller values are fixed and the call is audio only. Only the
     * call-screen visibility varies, so the channel is decided by that and by the DND flag alone.
     */
    private fun incoming(presenterVisible: Boolean = false): Notification =
        IncomingCallNotifications.incoming(context, "call-1", "session-1", "Ann", isVideo = false, presenterVisible = presenterVisible)

    @Test
    fun ringChannelFollowsCallScreenFirstThenDnd() {
        // Order matters here: the plain ring channel is checked while DND is still off, before the
        // flag is switched on below.
        assertEquals(IncomingCallNotifications.RING_CHANNEL_ID, incoming().channelId)
        CommsDoNotDisturb.setEnabled(context, true)
        assertEquals(IncomingCallNotifications.RING_SILENT_CHANNEL_ID, incoming().channelId)
        // With the call screen in front the quiet presented channel wins, DND or not.
        assertEquals(IncomingCallNotifications.PRESENTED_CHANNEL_ID, incoming(presenterVisible = true).channelId)
        // With DND off again the presented channel is still chosen, so DND does not affect that
        // choice in either state.
        CommsDoNotDisturb.setEnabled(context, false)
        assertEquals(IncomingCallNotifications.PRESENTED_CHANNEL_ID, incoming(presenterVisible = true).channelId)
    }

    @Test
    fun dndRingChannelStaysHeadsUpButSilent() {
        // The lookups below can only return channels that ensureChannels has registered with this
        // manager.
        IncomingCallNotifications.ensureChannels(context)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val ring = manager.getNotificationChannel(IncomingCallNotifications.RING_CHANNEL_ID)
        val silent = manager.getNotificationChannel(IncomingCallNotifications.RING_SILENT_CHANNEL_ID)
        assertNotNull(ring.sound)
        assertTrue(ring.shouldVibrate())
        // The DND ring channel keeps IMPORTANCE_HIGH so it still appears heads-up, but it has no
        // sound and no vibration.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, silent.importance)
        assertNull(silent.sound)
        assertFalse(silent.shouldVibrate())
        assertEquals(
            NotificationManager.IMPORTANCE_LOW,
            manager.getNotificationChannel(IncomingCallNotifications.PRESENTED_CHANNEL_ID).importance,
        )
    }

    @Test
    fun fullScreenIntentOnlyWhileCallScreenHiddenAndOnlyUrgentWhenPermitted() {
        // With POST_NOTIFICATIONS granted, a full-screen intent is expected only while the call
        // screen is not visible.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNotNull(incoming().fullScreenIntent)
        assertNull(incoming(presenterVisible = true).fullScreenIntent)

        // After the permission is denied the intent is still attached, but FLAG_HIGH_PRIORITY must
        // be clear.
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val denied = incoming()
        assertNotNull(denied.fullScreenIntent)
        assertEquals(0, denied.flags and Notification.FLAG_HIGH_PRIORITY)
    }

    @Test
    fun missedCallIdsStayInTheirOwnRange() {
        // "polygenelubricants" has hashCode Int.MIN_VALUE, the extreme negative case.
        val ids = listOf("polygenelubricants", "call-a", "call-b", "f3a1c2d4-0000-4000-8000-000000000001")
            .map(IncomingCallNotifications::missedNotificationId)
        // Every id must land in 7600..10599, a window of 3000 values, whatever the sign or size of
        // the string's hash.
        ids.forEach { assertTrue("id $it", it in 7600..10599) }
        assertNotEquals(ids[1], ids[2])
        // The same call id gives the same number again, so a repeat post under that id targets the
        // same notification.
        assertEquals(ids[1], IncomingCallNotifications.missedNotificationId("call-a"))
    }
}
