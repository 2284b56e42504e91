/*
 * Tests how AnonIncogNotificationCenter picks channels and text for pairing requests, app updates
 * and message channels. The inputs are the settings DND flag, the separate Comms DND flag,
 * per-kind notification settings and the POST_NOTIFICATIONS permission. The center gets real
 * preferences, diagnostics, a ledger and an auth manager over a local test client. Every other
 * collaborator is an unreached proxy, so any call into one fails the test. Results are read back
 * from the Robolectric notification manager as registered channels and posted notifications.
 */
package com.evterio.comm.core.notifications

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import com.evterio.comm.core.FakeSettingsRepository
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.settings.ChatPreferencesStore
import com.evterio.comm.core.settings.CommsDoNotDisturb
import com.evterio.comm.core.testSupabaseClient
import com.evterio.comm.core.unreached
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseConfigurationValidator
import com.evterio.comm.domain.model.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnonIncogNotificationCenterTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use fetches the manager from the context again.
     */
    private val manager: NotificationManager get() = context.getSystemService(NotificationManager::class.java)!!

    @Before
    fun allowNotifications() {
        // Granted before every test; the last test revokes it itself to show that nothing posts
        // without it.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** A center whose settings collector has delivered [settings]. */
    private fun center(settings: Settings): AnonIncogNotificationCenter {
        // The same diagnostics instance goes to both the center and the auth manager.
        val diagnostics = SafeDiagnostics(context)
        val center = AnonIncogNotificationCenter(
            context,
            ChatPreferencesStore(context),
            unreached(),
            unreached(),
            unreached(),
            unreached(),
            diagnostics,
            SupabaseAuthManager(testSupabaseClient(), SupabaseConfigurationValidator(), context, diagnostics),
            unreached(),
            MessageAlertLedger(context),
            FakeSettingsRepository(settings),
        )
        // Settings reach the center through a collector, so this polls every 10 ms for up to 5
        // seconds until currentSettings equals the requested value. Without the wait, the calls
        // under test could run before the settings arrive.
        val deadline = System.currentTimeMillis() + 5_000
        while (center.currentSettings != settings) {
            check(System.currentTimeMillis() < deadline) { "settings never reached the center" }
            Thread.sleep(10)
        }
        return center
    }

    private fun posted(): List<Notification> = shadowOf(manager).allNotifications

    @Test
    fun dndFromSettingsOrCommsFlagSilencesAlertChannelsAndRequests() {
        center(Settings(doNotDisturb = true)).apply {
            syncChannels()
            showPairingRequests(2)
        }
        // Under DND only the _00 variant of the message channel is registered, not _11, and it has
        // no sound and no vibration.
        assertNull(manager.getNotificationChannel("anonincog_messages_v2_high_11"))
        val silentMessages = manager.getNotificationChannel("anonincog_messages_v2_high_00")
        assertNotNull(silentMessages)
        assertNull(silentMessages.sound)
        assertEquals(false, silentMessages.shouldVibrate())
        // A pairing count of 2 still produces a single notification, posted on the silent requests
        // channel.
        assertEquals("anonincog_connection_requests_silent", posted().single().channelId)

        // The Comms flag alone counts as DND too.
        manager.cancelAll()
        CommsDoNotDisturb.setEnabled(context, true)
        // This is a fresh center whose settings have DND off, and its app-update post still goes
        // to the _silent releases channel.
        center(Settings(doNotDisturb = false)).showAppUpdate("1.0")
        assertEquals("anonincog_app_releases_silent", posted().single().channelId)
    }

    @Test
    fun withoutDndAlertChannelsKeepSoundAndVibration() {
        center(Settings()).apply {
            syncChannels()
            showPairingRequests(1)
        }
        // Without DND the _11 message channel exists with sound, vibration and high importance,
        // and the groups channel is registered with the same suffix.
        val messages = manager.getNotificationChannel("anonincog_messages_v2_high_11")
        assertNotNull(messages.sound)
        assertTrue(messages.shouldVibrate())
        assertEquals(NotificationManager.IMPORTANCE_HIGH, messages.importance)
        assertNotNull(manager.getNotificationChannel("anonincog_groups_v2_high_11"))
        val request = posted().single()
        assertEquals("anonincog_connection_requests", request.channelId)
        // For a count of 1 the title is expected to read New connection request.
        assertEquals("New connection request", request.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun nothingIsPostedWhenTurnedOffOrNotPermitted() {
        // With contactRequestNotifications off, pairing requests are suppressed even though the
        // permission is granted and the count is 3.
        center(Settings(contactRequestNotifications = false)).showPairingRequests(3)
        assertTrue(posted().isEmpty())

        // With the permission denied, neither pairing requests nor app updates post under default
        // settings.
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        center(Settings()).apply {
            showPairingRequests(1)
            showAppUpdate("2.0")
        }
        assertTrue(posted().isEmpty())
    }

    @Test
    fun updateBodySplitsFeaturesAndFixesOnlyWhenBothHeadersStandInOrder() {
        val center = center(Settings())
        // The headers match regardless of case and are rewritten as New features and Bugs fixed,
        // each with its text on the next line. They sit below a Version line and a blank line.
        center.showAppUpdate("2.1", "new features: Offline maps\nBugs fixed: Crash on send")
        val sections = posted().single().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
        assertEquals("Version 2.1\n\nNew features\nOffline maps\n\nBugs fixed\nCrash on send", sections)

        manager.cancelAll()
        // Both headers are present but in reverse order, so the whole text stays unsplit, with its
        // case kept, under What's new.
        center.showAppUpdate("2.2", "BUGS FIXED: Crash NEW FEATURES: Maps")
        val plain = posted().single().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
        assertEquals("Version 2.2\n\nWhat's new\nBUGS FIXED: Crash NEW FEATURES: Maps", plain)

        // "ß" uppercases to two letters; the headers are still found where they stand.
        manager.cancelAll()
        // Straße becomes STRASSE in upper case, one character longer. An offset found in the
        // uppercased text would land one place late in the original, yet the expected body starts
        // exactly at Maps and Crash. The leading Straße maps. text before the first header is
        // dropped.
        center.showAppUpdate("2.3", "Straße maps. NEW FEATURES: Maps BUGS FIXED: Crash")
        assertEquals("Version 2.3\n\nNew features\nMaps\n\nBugs fixed\nCrash",
            posted().single().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }
}
