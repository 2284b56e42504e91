package com.evterio.comm.jobs.groups

import android.graphics.Bitmap
import android.graphics.Color
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.feature.channels.CreateGroupViewModel
import com.evterio.comm.feature.channels.GroupDetailsViewModel
import com.evterio.comm.feature.communities.CommunitiesViewModel
import com.evterio.comm.jobs.StandInServerRule
import java.io.ByteArrayOutputStream
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import standin.backend.str

/**
 * J42 (create a group) through the app's own CreateGroupViewModel from its Hilt component, signed
 * in against the backend stand-in; the group is read back as its other member sees it.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupJobsTest {
    private val rig = GroupsJobRig(backend)

    @After
    fun close() {
        rig.close()
    }

    private fun member(conversation: String, user: String) = backend.db.first("conversation_members") {
        it.str("conversation_id") == conversation && it.str("user_id") == user
    }

    /** Creates a group of the user and [members] through the create screen's ViewModel; answers (local id, remote id). */
    private fun createGroup(name: String, vararg members: GroupsJobRig.Person, communityId: String? = null): Pair<String, String> {
        val create = rig.viewModel<CreateGroupViewModel>()
        create.consumeCreatedId()
        create.create(name, "Harbour crew", members.map { it.id }.toSet(), communityId)
        settle { create.createdId.value != null || create.error.value != null }
        assertNull(create.error.value)
        val channelId = create.createdId.value!!
        val channel = runBlocking { rig.database.channelDao().get(channelId) }!!
        return channelId to channel.remoteConversationId!!
    }

    private fun png(): ByteArray {
        val bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    @Test
    fun j42AGroupIsCreatedForItsMembers() {
        rig.signUp("Ann")
        val bob = rig.person("Bob")
        rig.trust(bob)

        val (_, remote) = createGroup("Night shift", bob)
        // Bob, from his own account, sees the group and himself in it.
        val seen = rig.http("GET", "/rest/v1/conversations?select=*&id=eq.$remote", bob.token) as JsonArray
        assertEquals("Night shift", seen.single().jsonObject["title"]!!.jsonPrimitive.content)
        assertEquals("group", seen.single().jsonObject["type"]!!.jsonPrimitive.content)
        val rows = rig.http("GET", "/rest/v1/conversation_members?select=*&conversation_id=eq.$remote", bob.token) as JsonArray
        assertEquals(setOf(rig.me.id, bob.id), rows.map { it.jsonObject["user_id"]!!.jsonPrimitive.content }.toSet())

    }

    /** J42 inside a Community: a too-short name is refused before anything is made; the group then lands in the Community. */
    @Test
    fun j42AGroupIsCreatedInsideACommunity() {
        rig.signUp("Ann")
        val bob = rig.person("Bob")
        rig.trust(bob)
        val communities = rig.viewModel<CommunitiesViewModel>()
        communities.create("Harbour watch", "Night crews")
        settle { communities.state.value.createdCommunityId != null || communities.state.value.error != null }
        val communityId = communities.state.value.createdCommunityId!!

        val create = rig.viewModel<CreateGroupViewModel>()
        create.create("N", "", setOf(bob.id), communityId)
        assertEquals("Group name must be 2–60 characters", create.error.value)
        settle { !create.creating.value }
        assertNull(backend.db.first("conversations") { it.str("title") == "N" })

        val (_, remote) = createGroup("Dock crew", bob, communityId = communityId)
        assertEquals(communityId, backend.db.first("community_groups") { it.str("conversation_id") == remote }?.str("community_id"))
        // The Community's page lists the new group beside its Announcements.
        communities.bindCommunity(communityId)
        settle { communities.state.value.info?.groups?.any { it.conversationId == remote } == true }
        assertEquals(listOf("announcements", "group"), communities.state.value.info!!.groups.map { it.groupKind })
        assertEquals("Dock crew", communities.state.value.info!!.groups.single { it.conversationId == remote }.name)
        // Bob, a member of the group, reads it under its name.
        val bobSees = rig.rpcAs(bob, "get_group_info_v2", "p_conversation_id" to remote).jsonObject
        assertEquals("Dock crew", bobSees["name"]!!.jsonPrimitive.content)
    }

    /**
     * J43: the owner renames and describes the group (an empty name is refused), sets its image,
     * adds and removes members, makes an admin, answers an invite's join request, hands the group
     * over and leaves; each step as the other members see it.
     */
    @Test
    fun j43GroupDetailsAndAdministration() {
        rig.signUp("Ann")
        val bob = rig.person("Bob")
        val cara = rig.person("Cara")
        val dan = rig.person("Dan")
        rig.trust(bob)
        rig.trust(cara)
        val (channelId, remote) = createGroup("Night shift", bob)
        val vm = rig.viewModel<GroupDetailsViewModel>()
        rig.activity.lifecycleScope.launch { vm.trustedContacts.collect {} }
        vm.bind(channelId)
        settle { vm.state.value.info != null || vm.state.value.error != null }
        assertEquals("owner", vm.state.value.info!!.currentUserRole)
        fun done(notice: String) {
            settle { !vm.state.value.working && (vm.state.value.notice != null || vm.state.value.error != null) }
            assertEquals(notice, vm.state.value.notice)
            vm.clearNotice()
        }
        fun bobSees() = rig.rpcAs(bob, "get_group_info_v2", "p_conversation_id" to remote).jsonObject

        // The harmless mistake: a blank name is refused and the group keeps its name.
        vm.updateDetails("  ", "", null)
        settle { !vm.state.value.working && vm.state.value.error != null }
        assertEquals("Group name is required", vm.state.value.error)
        assertEquals("Night shift", bobSees()["name"]!!.jsonPrimitive.content)
        vm.clearNotice()

        vm.updateDetails(" Night watch ", "Quay rota", "everyone")
        done("Group info updated")
        assertEquals("Night watch", bobSees()["name"]!!.jsonPrimitive.content)
        assertEquals("Quay rota", bobSees()["description"]!!.jsonPrimitive.content)
        assertEquals("everyone", bobSees()["who_can_add_members"]!!.jsonPrimitive.content)

        vm.updateAvatar(png(), "image/png")
        done("Group image updated")
        val avatar = bobSees()["avatar_path"]!!.jsonPrimitive.content
        assertTrue(backend.storage.exists("comms-group-avatars", avatar))
        assertNotNull(vm.state.value.avatarUrl)
        vm.clearAvatar()
        done("Group image removed")
        assertNull(bobSees()["avatar_path"]?.jsonPrimitive?.contentOrNull)

        // Cara, a trusted contact, is offered and added; Bob becomes an admin.
        settle { vm.availableContacts().any { it.remoteUserId == cara.id } }
        assertFalse(vm.availableContacts().any { it.remoteUserId == bob.id })
        vm.addMembers(listOf(cara.id))
        done("Member added")
        assertNotNull(member(remote, cara.id))
        val bobMember = vm.state.value.info!!.members.single { it.userId == bob.id }
        vm.makeAdmin(bobMember)
        done("Bob is now an admin")
        assertEquals("admin", member(remote, bob.id)?.str("role"))
        vm.removeAdmin(vm.state.value.info!!.members.single { it.userId == bob.id })
        done("Bob is now a member")
        assertEquals("member", bobSees()["current_user_role"]!!.jsonPrimitive.content)
        vm.makeAdmin(vm.state.value.info!!.members.single { it.userId == bob.id })
        done("Bob is now an admin")
        vm.removeMember(vm.state.value.info!!.members.single { it.userId == cara.id })
        done("Cara removed")
        assertNull(member(remote, cara.id))
        assertEquals(false, rig.rpcAs(cara, "get_group_info_v2", "p_conversation_id" to remote).jsonObject["success"]!!.jsonPrimitive.content.toBoolean())

        // An invite link that asks for approval: Dan asks to join and is let in.
        vm.createInvite(requireApproval = true, expiresInSeconds = 3_600, maxUses = 5)
        done("Invite ready")
        val invite = vm.state.value.invite!!
        assertTrue(invite.requiresApproval)
        val asked = rig.rpcAs(dan, "redeem_group_invite_v1", "p_token" to invite.inviteLink).jsonObject
        assertEquals("pending", asked["status"]!!.jsonPrimitive.content)
        vm.refresh()
        settle { vm.state.value.info?.pendingRequests?.isNotEmpty() == true }
        vm.approveRequest(vm.state.value.info!!.pendingRequests.single().requestId)
        done("Member approved")
        assertNotNull(member(remote, dan.id))
        // Eve asks through the same link and is turned away.
        val eve = rig.person("Eve")
        rig.rpcAs(eve, "redeem_group_invite_v1", "p_token" to invite.token)
        vm.refresh()
        settle { vm.state.value.info?.pendingRequests?.any { it.userId == eve.id } == true }
        vm.declineRequest(vm.state.value.info!!.pendingRequests.single { it.userId == eve.id }.requestId)
        done("Request declined")
        assertNull(member(remote, eve.id))
        assertTrue(vm.state.value.info!!.pendingRequests.isEmpty())
        vm.resetInvite(requireApproval = false, expiresInSeconds = null, maxUses = null)
        done("Invite link reset")
        assertNotEquals(invite.token, vm.state.value.invite!!.token)
        vm.revokeInvite()
        done("Invite disabled")
        assertNull(vm.state.value.invite)

        // Ann hands the group to Bob and leaves it.
        vm.transferOwnership(vm.state.value.info!!.members.single { it.userId == bob.id })
        done("Ownership transferred to Bob")
        assertEquals("owner", bobSees()["current_user_role"]!!.jsonPrimitive.content)
        vm.leave()
        settle { vm.state.value.leftGroup || vm.state.value.error != null }
        assertTrue(vm.state.value.leftGroup)
        val left = bobSees()["members"] as JsonArray
        assertEquals(setOf(bob.id, dan.id), left.map { it.jsonObject["user_id"]!!.jsonPrimitive.content }.toSet())
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
