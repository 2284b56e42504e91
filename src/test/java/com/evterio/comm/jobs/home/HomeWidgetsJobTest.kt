package com.evterio.comm.jobs.home

import com.evterio.comm.jobs.StandInServerRule
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.home.HomeDashboardState
import com.evterio.comm.feature.home.HomeWidgetId
import com.evterio.comm.feature.settings.PanicSettingsViewModel
import com.evterio.comm.feature.settings.SettingsViewModel
import com.evterio.comm.jobs.messaging.MessagingStage
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.obj
import standin.backend.str
import standin.backend.with

/**
 * The other Home widgets, on the Home screen of Ann, whose trusted contact Bob becomes a
 * favourite and her emergency (ICE) contact: the unread inbox (nothing waiting, then Bob's chat
 * once he writes, which it opens, and nothing again once read), quick message with Bob (opening
 * the same chat), emergency contacts (none chosen, then the ICE contacts panic settings add),
 * backend and realtime status, Secure notes (no content in this build), and the Check-ins,
 * Waypoints and emergency contacts cards with the screens they open.
 */
@RunWith(AppStartRunner::class)
class HomeWidgetsJobTest {
    private lateinit var stage: MessagingStage

    @After
    fun close() {
        if (::stage.isInitialized) stage.stop()
    }

    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> all(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    /** Scrolls Home from its top to its end, as a finger would, and returns every text seen on the way. */
    private fun scrollThrough(): Set<String> {
        val seen = stage.probe.labels().toMutableSet()
        scroll { it.config[SemanticsActions.ScrollToIndex].action!!.invoke(0) }
        repeat(12) {
            seen += stage.probe.labels()
            scroll { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 500f) }
        }
        return seen + stage.probe.labels()
    }

    /** Moves Home's list (when it can scroll at all) and lets the frame draw. */
    private fun scroll(move: (SemanticsNode) -> Unit) {
        nodes(stage.activity.window.decorView).firstOrNull { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }?.let(move)
        stage.probe.frames()
    }

    /** Scrolls Home until [label] shows, then taps it. */
    private fun tapOnHome(label: String) {
        scroll { it.config[SemanticsActions.ScrollToIndex].action!!.invoke(0) }
        repeat(12) {
            if (label in stage.probe.labels()) return stage.probe.tap(label)
            scroll { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 500f) }
        }
        stage.probe.tap(label)
    }

    private fun back() {
        stage.activity.onBackPressedDispatcher.onBackPressed()
        // Home comes back where it was scrolled to; its title is at the top.
        stage.frames {
            scroll { it.config[SemanticsActions.ScrollToIndex].action!!.invoke(0) }
            "HOME" in stage.probe.labels()
        }
    }

    @Test
    fun j54TheOtherHomeWidgetsShowAnnsChatsContactsAndStatusAndOpenTheirScreens() {
        stage = MessagingStage(backend)
        val bob = stage.bob
        stage.start()
        // Bob starts their chat from his phone.
        bob.rpc("create_direct_conversation_v4", obj("other_user_id" to stage.annId))
        HomeDashboardState(stage.application).apply {
            listOf(HomeWidgetId.WEATHER, HomeWidgetId.TRANSLATOR, HomeWidgetId.FRIENDS_STORIES, HomeWidgetId.STATUS,
                HomeWidgetId.SAFETY_TIMER, HomeWidgetId.CALENDAR).forEach(::disable)
            listOf(
                HomeWidgetId.UNREAD_INBOX, HomeWidgetId.QUICK_MESSAGE, HomeWidgetId.FAVORITES, HomeWidgetId.EMERGENCY_CONTACTS,
                HomeWidgetId.UPDATES, HomeWidgetId.STORY_CAMERA, HomeWidgetId.CHECK_INS, HomeWidgetId.WAYPOINTS, HomeWidgetId.SECURE_NOTES,
            ).forEach(::enable)
        }
        ViewModelProvider(stage.activity)[SettingsViewModel::class.java].setHomePageEnabled(true)
        stage.frames { "Home" in stage.probe.labels() }
        stage.probe.tap("Home")
        stage.frames { "HOME" in stage.probe.labels() }

        var home = scrollThrough()
        println("HomeWidgetsJobTest: Home shows $home")
        assertTrue(home.toString(), "Nothing waiting for you" in home)
        assertTrue(home.toString(), "No emergency contacts chosen" in home)
        assertTrue(home.toString(), "Bob Peer" in home)
        assertTrue(home.toString(), "Coming soon" in home)
        assertTrue(home.toString(), home.any { it.startsWith("Backend CONNECTED") })
        assertTrue(home.toString(), listOf("QUICK MESSAGE", "STORY", "CHECK-INS", "WAYPOINTS").all { it in home })

        // Ann made Bob a favourite and her emergency contact on her other phone, and Bob writes;
        // the app syncs as it does on coming to the foreground.
        backend.db.update("hub_contacts", { it.str("owner_user_id") == stage.annId && it.str("contact_user_id") == bob.id }) {
            it.with("is_favorite" to true, "is_ice" to true)
        }
        bob.send(stage.conversationWith(bob), "Are you home?")
        stage.await { stage.application.supabaseBootstrapper.start(forceRecovery = true) }
        // Panic settings add the ICE contacts as the ones alerted.
        val panic = ViewModelProvider(stage.activity)[PanicSettingsViewModel::class.java]
        val contacts = stage.watch(panic.contacts)
        stage.frames { contacts.value.any { it.isIce } }
        panic.addIce()
        stage.frames { scrollThrough().let { "No emergency contacts chosen" !in it && "Bob Peer · 1" in it } }
        home = scrollThrough()
        assertTrue(home.toString(), "Nothing waiting for you" !in home && "EMERGENCY CONTACTS" in home)

        // The unread inbox opens the chat, where Bob's message is read; then nothing waits.
        tapOnHome("Bob Peer · 1")
        stage.frames { "Are you home?" in stage.probe.labels() }
        back()
        stage.frames { "Nothing waiting for you" in scrollThrough() }
        // Quick message: Bob's cell opens the same chat.
        tapOnHome("Bob Peer")
        stage.frames { "Are you home?" in stage.probe.labels() }
        back()
        tapOnHome("CHECK-INS")
        stage.frames { "HOME" !in stage.probe.labels() }
        back()
        tapOnHome("WAYPOINTS")
        stage.frames { "HOME" !in stage.probe.labels() }
        back()
        tapOnHome("EMERGENCY CONTACTS")
        stage.frames { "HOME" !in stage.probe.labels() }
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
