package com.evterio.comm.jobs.groups

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.jobs.StandInServerRule
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import standin.backend.str

/**
 * Creating a group, in the app started from its manifest against the backend stand-in, signed
 * up on its account screen: Chats tab, the chat list's menu, the group form (a one-letter name is
 * pointed out), the new chat; the group is read back as its other member sees it. The group made
 * inside a Community is in CommunityJobsTest (one app start per test class).
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupJobsTest {
    private val rig = GroupsJobRig(backend)

    @After
    fun close() {
        rig.close()
    }

    private fun remoteGroup(name: String) = backend.db.first("conversations") { it.str("title") == name }!!.str("id")!!

    @Test
    fun j42AGroupIsCreatedForItsMembers() {
        rig.signUpOnScreen("Ann")
        val bob = rig.person("Bob")
        rig.trust(bob)
        rig.tap("Chats")
        rig.tapMenu("More", "New group")
        rig.await("the group form") { "NEW GROUP" in rig.labels() }
        // The harmless mistake: a one-letter name is pointed out and the button stays off.
        rig.probe.type("Group name", "N")
        assertTrue("Group name must be 2–60 characters" in rig.labels())
        assertFalse(rig.enabled("CREATE GROUP"))
        rig.probe.type("Group name", "Night shift")
        rig.probe.type("Description (optional)", "Harbour crew")
        assertTrue("Select at least one trusted contact" in rig.labels())
        rig.tap("Bob")
        rig.tap("CREATE GROUP")
        rig.awaitChat("Night shift")
        assertNull(backend.db.first("conversations") { it.str("title") == "N" })

        // Bob, from his own account, sees the group and himself in it.
        val remote = remoteGroup("Night shift")
        val seen = rig.http("GET", "/rest/v1/conversations?select=*&id=eq.$remote", bob.token) as JsonArray
        assertEquals("group", seen.single().jsonObject["type"]!!.jsonPrimitive.content)
        val rows = rig.http("GET", "/rest/v1/conversation_members?select=*&conversation_id=eq.$remote", bob.token) as JsonArray
        assertEquals(setOf(rig.me.id, bob.id), rows.map { it.jsonObject["user_id"]!!.jsonPrimitive.content }.toSet())
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
