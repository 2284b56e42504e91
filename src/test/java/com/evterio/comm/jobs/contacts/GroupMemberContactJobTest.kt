package com.evterio.comm.jobs.contacts

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.channels.ChannelsViewModel
import com.evterio.comm.feature.channels.GroupDetailsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str
import standin.backend.uuid

/**
 * J41 (request contact with a group member), through the app started from its manifest against
 * the backend stand-in: a group another member made shows in the chat list, and the group details
 * view model of its `group/{channelId}` destination asks one member to become a contact; the
 * request is read in that member's rows at the stand-in.
 */
@RunWith(AppStartRunner::class)
class GroupMemberContactJobTest : ContactsJob() {
    @Test
    fun j41_aGroupMemberIsAskedToBecomeAContact() {
        val jo = Person(backend, "JO41", "Jo Owner")
        val kim = Person(backend, "KIM41", "Kim Member")
        val app = SignedInApp(backend, "ANN41", "Ann Member")
        val group = uuid()
        jo.rpc("create_group_conversation_v4", "p_client_conversation_id" to group, "p_title" to "Climbers",
            "p_member_ids" to listOf(kim.id, app.userId))
        backend.trustEachOther(app.userId, jo.id)

        val chats = app.viewModel<ChannelsViewModel>()
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch { chats.channels.collect {} }
        chats.refreshChats()
        app.await("the group in the chat list") { chats.channels.value.any { it.remoteConversationId == group } }
        val details = app.viewModel<GroupDetailsViewModel>()
        details.bind(chats.channels.value.single { it.remoteConversationId == group }.id)
        app.await("the group's members") { details.state.value.info?.members?.any { it.userId == kim.id } == true }
        fun member(person: Person) = details.state.value.info!!.members.single { it.userId == person.id }

        // Jo is a contact already: nothing is asked of him, the contact is only synchronized.
        details.addMemberAsContact(member(jo))
        app.await("the sync notice") { details.state.value.notice == "Contact synchronized" }
        assertNull(backend.request(app.userId, jo.id))

        details.addMemberAsContact(member(kim))
        app.await("the notice") { details.state.value.notice == "Message request sent to Kim Member" }
        assertEquals("pending", backend.request(app.userId, kim.id)?.str("status"))
        scope.cancel()
        app.close()
    }
}
