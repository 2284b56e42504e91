package com.evterio.comm.jobs.groups

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.jobs.StandInServerRule
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.backend.str

/**
 * Viewing contacts' Stories and marking them seen, in the app started from its manifest against the
 * backend stand-in, signed up on its account screen: the Settings toggle turns Home on, and its
 * Stories row opens a contact's Story on the Updates screen.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class StoryJobsTest {
    private val rig = GroupsJobRig(backend)

    @After
    fun close() {
        rig.close()
    }

    @Test
    fun j45ContactsStoriesAreShownAndMarkedSeen() {
        rig.signUpOnScreen("Ann")
        val bob = rig.person("Bob")
        val cara = rig.person("Cara")
        rig.trust(bob)
        // Bob shares a story with his contacts (Ann); Cara, not a contact, shares one too.
        rig.rpcAs(bob, "create_comms_update_v1", "p_body" to "Fog on the quay", "p_privacy" to "contacts",
            "p_selected_user_ids" to emptyList<String>(), "p_excluded_user_ids" to emptyList<String>())
        rig.rpcAs(cara, "create_comms_update_v1", "p_body" to "Not for Ann", "p_privacy" to "contacts",
            "p_selected_user_ids" to emptyList<String>(), "p_excluded_user_ids" to emptyList<String>())
        val story = backend.db.first("comms_updates") { it.str("body") == "Fog on the quay" }!!.str("id")!!

        rig.openHome()
        rig.tapNear("Bob", row = "Your story")
        rig.await("Bob's story") { "Fog on the quay" in rig.probe.dialogLabels() }
        assertTrue("Bob" in rig.probe.dialogLabels())
        assertFalse("Not for Ann" in rig.labels())
        rig.await("the story marked seen") {
            backend.db.first("comms_update_audience") { it.str("update_id") == story && it.str("user_id") == rig.me.id }?.str("seen_at") != null
        }
        rig.tap("Done")
        // Opened again from Home, the Updates screen lists it among the seen ones.
        rig.back()
        rig.tapNear("Bob", row = "Your story")
        rig.tap("Done")
        rig.await("the story among the seen ones") { "Seen" in rig.labels() && "Fog on the quay" in rig.labels() }
        assertFalse("NEW" in rig.labels())
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
