package com.evterio.comm.jobs.home

import com.evterio.comm.jobs.StandInServerRule
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.jobs.messaging.MessagingStage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The waypoint drawer's own store, on its screen, opened from the settings sheet of Ann's chat with Bob (see
 * [MessagingStage]) by its Waypoints row: a waypoint without a name
 * is refused, one is saved from the form, NAV is offered only while the Nav app is installed and
 * hands it the waypoint, and a Nav app gone since the drawer opened is reported. (The store's
 * search, rename, favourite and delete are in HomeJobsTest; sending to the chat and saving a
 * received one in chattools/ChatWaypointJobTest.)
 */
@RunWith(AppStartRunner::class)
class WaypointDrawerJobTest {
    private lateinit var stage: MessagingStage
    private val nav = ComponentName("com.evterio.vectornav", "com.evterio.vectornav.MainActivity")

    @After
    fun close() {
        if (::stage.isInitialized) stage.stop()
    }

    /** The drawer of the chat [channelId], opened by its settings sheet's Waypoints row. */
    private fun openDrawer(channelId: String) {
        stage.openChatSettings(channelId)
        stage.probe.tap("Waypoints")
        screen { "NEW WAYPOINT" in stage.probe.labels() }
    }

    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Runs frames until [until], laying the screen out each time as drawing a frame does (Robolectric
     * draws none, so a lazy list would not place the items that come into view).
     */
    private fun screen(until: () -> Boolean = { true }) = stage.probe.frames {
        roots(stage.activity.window.decorView).forEach { it.measureAndLayoutForTest() }
        until()
    }

    private fun tap(label: String) {
        stage.probe.tap(label)
        screen()
    }

    /** Types [text] into the field labelled [label], as the keyboard would. */
    private fun type(label: String, text: String) {
        stage.probe.type(label, text)
        screen()
    }

    @Test
    fun j62TheChatsDrawerSavesAWaypointAndOpensItInNavWhileNavIsInstalled() {
        stage = MessagingStage(backend).start()
        val channelId = stage.openChatWith(stage.bob)
        openDrawer(channelId)
        tap("NEW WAYPOINT")
        type("Latitude", "61.5")
        type("Longitude", "8.25")
        tap("SAVE")
        assertTrue(stage.probe.labels().toString(), "Enter a name and valid latitude/longitude." in stage.probe.labels())
        // A name longer than a waypoint holds (120 characters) is refused, not a crash.
        type("Name", "Camp ".repeat(25))
        tap("SAVE")
        assertTrue(stage.probe.labels().toString(), "Waypoint could not be saved." in stage.probe.labels())
        type("Name", "Camp")
        tap("SAVE")
        assertTrue(stage.probe.labels().toString(), "Waypoint saved in Comms." in stage.probe.labels())
        tap("CLOSE")
        // The chat is known, so the waypoint can be sent; Nav is not installed, so it is not offered.
        assertTrue(stage.probe.labels().toString(), listOf("Camp", "SEND").all { it in stage.probe.labels() })
        assertFalse("NAV" in stage.probe.labels())

        // Nav installed, the drawer opened again offers it, and NAV starts Nav on the waypoint.
        val packages = shadowOf(stage.application.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = nav.packageName })
        packages.addActivityIfNotPresent(nav)
        packages.addIntentFilterForActivity(nav, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        tap("←")
        openDrawer(channelId)
        val launched = shadowOf(stage.application)
        launched.clearNextStartedActivities()
        tap("NAV")
        val started = generateSequence { launched.nextStartedActivity }.single { it.component?.packageName == nav.packageName }
        assertEquals(nav, started.component)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(
            listOf(true, "Camp", 61.5, 8.25),
            listOf(started.getBooleanExtra("open_waypoint", false), started.getStringExtra("waypoint_name"),
                started.getDoubleExtra("waypoint_latitude", 0.0), started.getDoubleExtra("waypoint_longitude", 0.0)),
        )

        // Nav removed while the drawer is open: NAV says so and starts nothing.
        packages.removeActivity(nav)
        packages.removePackage(nav.packageName)
        tap("NAV")
        screen { "AnonIncog Nav is not installed or could not open this waypoint." in stage.probe.labels() }
        assertTrue(generateSequence { launched.nextStartedActivity }.none { it.component?.packageName == nav.packageName })
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
