package com.evterio.comm.jobs.groups

import android.graphics.Color
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.jobs.StandInServerRule
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.backend.str

/**
 * Communities (create, edit, members and their roles, groups, leave, delete), with a group
 * made inside a Community, in the app started from its manifest against the backend stand-in,
 * signed up on its account screen and driven by taps on the Community tab, the Community page and
 * its sheets and dialogs; each change is shown on the page and read back as the other members see
 * it from their own accounts. A tall screen keeps every row of the page composed.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class CommunityJobsTest {
    private val rig = GroupsJobRig(backend)

    @After
    fun close() {
        rig.close()
    }

    /** The communities [person] sees in their own list, by id. */
    private fun seenBy(person: GroupsJobRig.Person): Map<String, JsonObject> =
        (rig.rpcAs(person, "list_communities_v1") as JsonArray).associate { it.jsonObject["community_id"]!!.jsonPrimitive.content to it.jsonObject }

    /** The page shows no notices; each change is awaited as what it changes on the page. */
    private fun shows(what: String, seen: (List<String>) -> Boolean) = rig.await(what) { seen(rig.labels()) }

    /** On a member's row, [action] and its confirmation. */
    private fun onMember(name: String, action: String, confirm: String) {
        rig.tap(name)
        rig.tap(action)
        rig.tap(confirm)
    }

    @Test
    fun j44CommunitiesAreRunTheirWholeLife() {
        rig.signUpOnScreen("Ann")
        val bob = rig.person("Bob")
        val cara = rig.person("Cara")
        rig.trust(bob)
        rig.trust(cara)
        rig.tap("Community")
        rig.await("the empty list") { "No communities yet." in rig.labels() }

        // The harmless mistake: a one-letter name leaves Create off.
        rig.tap("New community")
        rig.probe.type("Name", "H")
        assertFalse(rig.enabled("Create"))
        rig.probe.type("Name", "Harbour watch")
        rig.probe.type("Description", "Night crews")
        rig.tap("Create")
        rig.await("the Community page") { "Harbour watch" in rig.labels() && "MEMBERS (1)" in rig.labels() }
        val id = backend.db.first("communities") { it.str("name") == "Harbour watch" }!!.str("id")!!
        assertTrue(rig.labels().any { it.startsWith("You · Owner") })

        rig.tap("Edit Community")
        rig.probe.type("Name", " Harbour guard ")
        rig.probe.type("Description", "Night and day crews")
        rig.tap("SAVE")
        shows("the new name") { "Harbour guard" in it && "Night and day crews" in it }
        rig.tap("Edit Community")
        rig.tap("ADD IMAGE")
        rig.pick(rig.png(Color.GREEN))
        shows("the image") { "CHANGE IMAGE" in it }
        rig.tap("SAVE")
        val avatar = backend.db.first("communities") { it.str("id") == id }!!.str("avatar_path")!!
        assertTrue(backend.storage.exists("comms-group-avatars", avatar))

        // Bob and Cara join and see it in their own lists; Bob becomes an admin.
        rig.tap("ADD MEMS")
        rig.tap("Bob")
        rig.tap("Cara")
        rig.tap("ADD 2")
        shows("the new members") { "MEMBERS (3)" in it && "Bob" in it && "Cara" in it }
        assertEquals("Harbour guard", seenBy(bob)[id]!!["name"]!!.jsonPrimitive.content)
        assertEquals("member", seenBy(cara)[id]!!["current_user_role"]!!.jsonPrimitive.content)
        onMember("Bob", "MAKE ADMIN", "MAKE ADMIN")
        shows("Bob as admin") { labels -> labels.any { it.startsWith("Admin · ") } }
        assertEquals("admin", seenBy(bob)[id]!!["current_user_role"]!!.jsonPrimitive.content)

        // A group inside the Community: "+ GROUP" opens the group form in Community mode; the group
        // made there is linked to the Community, and the form returns to the page, which lists it.
        rig.tap("+ GROUP")
        rig.await("the Community group form") { "NEW COMMUNITY GROUP" in rig.labels() && "Harbour guard" !in rig.labels() }
        rig.probe.type("Group name", "Night crew")
        rig.tap("Bob")
        rig.tap("CREATE + ADD TO COMMUNITY")
        rig.await("the group on the Community page") { "Night crew" in rig.labels() && "2 members" in rig.labels() }
        val nightCrew = backend.db.first("conversations") { it.str("title") == "Night crew" }!!.str("id")!!
        assertEquals(id, backend.db.first("community_groups") { it.str("conversation_id") == nightCrew }?.str("community_id"))
        assertEquals("Night crew", rig.rpcAs(bob, "get_group_info_v2", "p_conversation_id" to nightCrew).jsonObject["name"]!!.jsonPrimitive.content)

        // A group of Ann's, made on the Chats tab, is added to the Community and taken out again.
        rig.back()
        rig.createGroupOnScreen("Dock crew", "Bob")
        val remote = backend.db.first("conversations") { it.str("title") == "Dock crew" }!!.str("id")!!
        rig.back()
        rig.tap("Community")
        rig.tap("Harbour guard")
        rig.tap("ADD GROUP")
        rig.tap("Dock crew")
        shows("the group") { "Dock crew" in it }
        val bobInfo = rig.rpcAs(bob, "get_community_info_v1", "p_community_id" to id).jsonObject
        assertTrue((bobInfo["groups"] as JsonArray).any { it.jsonObject["conversation_id"]!!.jsonPrimitive.content == remote })
        rig.tap("REMOVE", row = "Dock crew")
        rig.tap("REMOVE")
        shows("the group gone") { "Dock crew" !in it }
        assertNull(backend.db.first("community_groups") { it.str("conversation_id") == remote })

        // Cara is removed and no longer sees it; Ann hands the Community to Bob and leaves.
        onMember("Cara", "REMOVE", "REMOVE")
        shows("Cara gone") { "Cara" !in it }
        assertFalse(id in seenBy(cara))
        onMember("Bob", "TRANSFER OWNERSHIP", "TRANSFER")
        shows("Bob as owner") { labels -> labels.any { it.startsWith("Owner · ") } }
        assertEquals("owner", seenBy(bob)[id]!!["current_user_role"]!!.jsonPrimitive.content)
        rig.tap("Leave Community")
        rig.tap("LEAVE")
        rig.await("the list without it") { "No communities yet." in rig.labels() }
        assertEquals(1, seenBy(bob)[id]!!["member_count"]!!.jsonPrimitive.content.toInt())

        // A second Community, shared with Bob, is deleted by its owner: gone from both lists.
        rig.tap("New community")
        rig.probe.type("Name", "Short lived")
        rig.tap("Create")
        rig.await("the Community page") { "Short lived" in rig.labels() && "MEMBERS (1)" in rig.labels() }
        val second = backend.db.first("communities") { it.str("name") == "Short lived" }!!.str("id")!!
        rig.tap("ADD MEMS")
        rig.tap("Bob")
        rig.tap("ADD 1")
        shows("Bob") { "Bob" in it }
        assertTrue(second in seenBy(bob))
        rig.tap("Delete Community")
        rig.tap("DELETE")
        rig.await("the empty list") { "No communities yet." in rig.labels() }
        assertFalse(second in seenBy(bob))
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
