package com.evterio.comm.jobs.groups

import android.graphics.Color
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.channels.GroupDetailsViewModel
import com.evterio.comm.jobs.StandInServerRule
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.backend.str

/**
 * Group details and administration, in the app started from its manifest against the backend
 * stand-in, signed up on its account screen and driven by taps: a group made on the Chats tab,
 * the new chat's title, the group details screen and its dialogs; each change is shown on the
 * screen and read back as the other members see it. A tall screen keeps every row composed.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class GroupDetailsJobTest {
    private val rig = GroupsJobRig(backend)

    @After
    fun close() {
        rig.close()
    }

    private fun member(conversation: String, user: String) = backend.db.first("conversation_members") {
        it.str("conversation_id") == conversation && it.str("user_id") == user
    }

    /**
     * From the new chat's title to the group details, the owner renames and describes the
     * group (a blank name leaves Save off), sets and removes its image, adds and removes members,
     * makes an admin, answers an invite's join requests and hands the group over; each step shown
     * on the screen and as the other members see it. "Leave group" stands disabled on the screen
     * ("coming soon"), so leaving runs on the screen's view model.
     */
    @Test
    fun j43GroupDetailsAndAdministration() {
        rig.signUpOnScreen("Ann")
        val bob = rig.person("Bob")
        val cara = rig.person("Cara")
        val dan = rig.person("Dan")
        rig.trust(bob)
        rig.trust(cara)
        rig.createGroupOnScreen("Night shift", "Bob")
        val remote = backend.db.first("conversations") { it.str("title") == "Night shift" }!!.str("id")!!
        fun bobSees() = rig.rpcAs(bob, "get_group_info_v2", "p_conversation_id" to remote).jsonObject
        // The chat's title opens the details.
        fun openDetails() {
            rig.awaitChat(if ("Night watch" in rig.labels()) "Night watch" else "Night shift")
            rig.tap(if ("Night watch" in rig.labels()) "Night watch" else "Night shift")
            rig.await("the group details") { "GROUP SETTINGS" in rig.labels() }
        }
        fun done(notice: String) = rig.await("\"$notice\"") { notice in rig.labels() }
        openDetails()
        assertTrue("OWNER" in rig.labels())

        // The harmless mistake: a blank name leaves Save off and the group keeps its name.
        rig.tap("EDIT")
        rig.probe.type("Name", "  ")
        assertFalse(rig.enabled("Save"))
        rig.probe.type("Name", " Night watch ")
        rig.probe.type("Description", "Quay rota")
        rig.tick("Everyone can add members")
        rig.tap("Save")
        done("Group info updated")
        assertTrue("Who can add members: Everyone" in rig.labels() && "Quay rota" in rig.labels())
        assertEquals("Night watch", bobSees()["name"]!!.jsonPrimitive.content)
        assertEquals("everyone", bobSees()["who_can_add_members"]!!.jsonPrimitive.content)

        rig.tap("EDIT")
        rig.tap("Change image")
        rig.pick(rig.png(Color.BLUE))
        done("Group image updated")
        rig.tap("Cancel")
        assertTrue(backend.storage.exists("comms-group-avatars", bobSees()["avatar_path"]!!.jsonPrimitive.content))
        rig.tap("EDIT")
        rig.tap("Remove image")
        done("Group image removed")
        assertNull(bobSees()["avatar_path"]?.jsonPrimitive?.contentOrNull)

        // Cara, a trusted contact, is added; Bob becomes an admin; Cara is removed again.
        rig.tap("ADD")
        rig.await("the trusted contacts") { "Cara" in rig.labels() }
        assertFalse("Bob" in rig.probe.dialogLabels())
        rig.tick("Cara")
        rig.tap("Add")
        done("Member added")
        assertNotNull(member(remote, cara.id))
        rig.tap("Bob")
        rig.tap("Make admin")
        rig.tap("Make admin")
        done("Bob is now an admin")
        assertTrue("ADMIN" in rig.labels())
        assertEquals("admin", member(remote, bob.id)?.str("role"))
        rig.tap("Cara")
        rig.tap("Remove from group")
        rig.tap("Remove")
        done("Cara removed")
        assertFalse("Cara" in rig.labels())
        assertEquals("false", rig.rpcAs(cara, "get_group_info_v2", "p_conversation_id" to remote).jsonObject["success"]!!.jsonPrimitive.content)

        // An invite link that asks for approval: Dan and Eve ask to join through it; the link is
        // then reset and disabled, and the requests wait on the details, opened again.
        rig.tap("INVITE")
        rig.tick("Admins approve new members")
        rig.tap("Create link")
        done("Invite ready")
        val link = rig.probe.dialogLabels().single { it.startsWith("https://") }
        assertEquals("pending", rig.rpcAs(dan, "redeem_group_invite_v1", "p_token" to link).jsonObject["status"]!!.jsonPrimitive.content)
        val eve = rig.person("Eve")
        rig.rpcAs(eve, "redeem_group_invite_v1", "p_token" to link)
        rig.tap("Reset link")
        done("Invite link reset")
        assertFalse(link in rig.probe.dialogLabels())
        rig.tap("Disable")
        done("Invite disabled")
        assertTrue("No active invite link." in rig.probe.dialogLabels())
        rig.tap("Close")
        rig.tap("Back")
        openDetails()
        rig.await("the join requests") { "Dan" in rig.labels() && "Eve" in rig.labels() }
        rig.tap("Approve", row = "Dan")
        done("Member approved")
        assertNotNull(member(remote, dan.id))
        rig.tap("Reject", row = "Eve")
        done("Request declined")
        assertNull(member(remote, eve.id))

        // Ann hands the group to Bob; leaving is not offered on the screen yet.
        rig.tap("Bob")
        rig.tap("Transfer ownership")
        rig.tap("Transfer")
        done("Ownership transferred to Bob")
        assertEquals("owner", bobSees()["current_user_role"]!!.jsonPrimitive.content)
        assertFalse(rig.enabled("Leave group (coming soon)"))
        val channelId = runBlocking { rig.database.channelDao().getByRemoteId(remote) }!!.id
        val details = rig.viewModel<GroupDetailsViewModel>().apply { bind(channelId) }
        rig.await("the group info") { details.state.value.info != null }
        details.leave()
        rig.await("leaving") { details.state.value.leftGroup || details.state.value.error != null }
        assertTrue(details.state.value.leftGroup)
        val left = bobSees()["members"] as JsonArray
        assertEquals(setOf(bob.id, dan.id), left.map { it.jsonObject["user_id"]!!.jsonPrimitive.content }.toSet())
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
