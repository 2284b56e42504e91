package com.evterio.comm.jobs.groups

import android.graphics.Bitmap
import android.graphics.Color
import androidx.lifecycle.lifecycleScope
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.channels.CreateGroupViewModel
import com.evterio.comm.feature.communities.CommunitiesViewModel
import com.evterio.comm.jobs.StandInServerRule
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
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
import org.robolectric.annotation.GraphicsMode
import standin.backend.str

/**
 * J44 (Communities: create, edit, members and their roles, groups, leave, delete) through the
 * app's own CommunitiesViewModel from its Hilt component, against the backend stand-in; each
 * change is read back as the other members see it from their own accounts.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommunityJobsTest {
    private val rig = GroupsJobRig(backend)

    @After
    fun close() {
        rig.close()
    }

    /** The communities [person] sees in their own list, by id. */
    private fun seenBy(person: GroupsJobRig.Person): Map<String, JsonObject> =
        (rig.rpcAs(person, "list_communities_v1") as JsonArray).associate { it.jsonObject["community_id"]!!.jsonPrimitive.content to it.jsonObject }

    private fun png(): ByteArray {
        val bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    @Test
    fun j44CommunitiesAreRunTheirWholeLife() {
        rig.signUp("Ann")
        val bob = rig.person("Bob")
        val cara = rig.person("Cara")
        rig.trust(bob)
        rig.trust(cara)
        val vm = rig.viewModel<CommunitiesViewModel>()
        rig.activity.lifecycleScope.launch { vm.channels.collect {} }
        rig.activity.lifecycleScope.launch { vm.trustedContacts.collect {} }
        settle { !vm.state.value.loading }
        assertTrue(vm.state.value.communities.isEmpty())
        fun done(notice: String) {
            settle { !vm.state.value.working && (vm.state.value.notice != null || vm.state.value.error != null) }
            assertEquals(notice, vm.state.value.notice)
        }

        // The harmless mistake: a Community without a name is refused and nothing is made.
        vm.create("   ", "")
        settle { !vm.state.value.working && vm.state.value.error != null }
        assertEquals("Community name is required", vm.state.value.error)
        assertTrue(backend.db.select("communities").isEmpty())

        vm.create("Harbour watch", "Night crews")
        settle { vm.state.value.createdCommunityId != null || vm.state.value.error != null }
        val id = vm.state.value.createdCommunityId!!
        vm.consumeCreated()
        settle { vm.state.value.communities.any { it.communityId == id } }
        assertEquals("owner", vm.state.value.communities.single().currentUserRole)
        vm.bindCommunity(id)
        settle { vm.state.value.info?.communityId == id }

        vm.update(" Harbour guard ", "Night and day crews")
        done("Community info updated")
        assertEquals("Harbour guard", vm.state.value.info!!.name)
        vm.updateAvatar(png(), "image/png")
        done("Community image updated")
        assertNotNull(vm.state.value.detailAvatarUrl)
        assertTrue(backend.storage.exists("comms-group-avatars", vm.state.value.info!!.avatarPath!!))

        // Bob and Cara join; Bob now sees the Community in his own list, and Bob becomes an admin.
        settle { vm.availableContacts().size == 2 }
        vm.addMembers(listOf(bob.id, cara.id))
        done("2 members added")
        assertEquals("Harbour guard", seenBy(bob)[id]!!["name"]!!.jsonPrimitive.content)
        assertEquals("member", seenBy(cara)[id]!!["current_user_role"]!!.jsonPrimitive.content)
        vm.makeAdmin(vm.state.value.info!!.members.single { it.userId == bob.id })
        done("Bob is now an admin")
        assertEquals("admin", seenBy(bob)[id]!!["current_user_role"]!!.jsonPrimitive.content)
        vm.makeAdmin(vm.state.value.info!!.members.single { it.userId == cara.id })
        done("Cara is now an admin")
        vm.removeAdmin(vm.state.value.info!!.members.single { it.userId == cara.id })
        done("Cara is now a member")
        assertEquals("member", seenBy(cara)[id]!!["current_user_role"]!!.jsonPrimitive.content)

        // A group of Ann's is added to the Community and taken out again.
        val create = rig.viewModel<CreateGroupViewModel>()
        create.create("Dock crew", "", setOf(bob.id))
        settle { create.createdId.value != null || create.error.value != null }
        val channelId = create.createdId.value!!
        val remote = runBlocking { rig.database.channelDao().get(channelId) }!!.remoteConversationId!!
        settle { vm.availableGroups().any { it.remoteConversationId == remote } }
        vm.addGroup(vm.availableGroups().single { it.remoteConversationId == remote })
        done("Dock crew added")
        val bobInfo = rig.rpcAs(bob, "get_community_info_v1", "p_community_id" to id).jsonObject
        assertTrue((bobInfo["groups"] as JsonArray).any { it.jsonObject["conversation_id"]!!.jsonPrimitive.content == remote })
        assertEquals(channelId, vm.localChannelId(remote))
        vm.removeGroup(remote, "Dock crew")
        done("Dock crew removed from Community")
        assertNull(backend.db.first("community_groups") { it.str("conversation_id") == remote })

        // Cara is removed and no longer sees it; Ann hands the Community to Bob and leaves.
        vm.removeMember(vm.state.value.info!!.members.single { it.userId == cara.id })
        done("Cara removed")
        assertFalse(id in seenBy(cara))
        vm.transferOwnership(vm.state.value.info!!.members.single { it.userId == bob.id })
        done("Ownership transferred to Bob")
        assertEquals("owner", seenBy(bob)[id]!!["current_user_role"]!!.jsonPrimitive.content)
        vm.leave()
        settle { vm.state.value.leftCommunity || vm.state.value.error != null }
        assertTrue(vm.state.value.leftCommunity)
        assertEquals(1, seenBy(bob)[id]!!["member_count"]!!.jsonPrimitive.content.toInt())
        vm.refreshList()
        settle { !vm.state.value.loading && vm.state.value.communities.none { it.communityId == id } }

        // A second Community, shared with Bob, is deleted by its owner: gone from both lists.
        vm.create("Short lived", "")
        settle { vm.state.value.createdCommunityId != null || vm.state.value.error != null }
        val second = vm.state.value.createdCommunityId!!
        vm.bindCommunity(second)
        settle { vm.state.value.info?.communityId == second }
        vm.addMembers(listOf(bob.id))
        done("Member added")
        assertTrue(second in seenBy(bob))
        vm.deleteCommunity()
        settle { vm.state.value.deletedCommunity || vm.state.value.error != null }
        assertTrue(vm.state.value.deletedCommunity)
        assertFalse(second in seenBy(bob))
        vm.refreshList()
        settle { !vm.state.value.loading && vm.state.value.communities.isEmpty() }
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
