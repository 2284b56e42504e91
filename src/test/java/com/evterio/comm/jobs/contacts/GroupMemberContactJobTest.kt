package com.evterio.comm.jobs.contacts

import com.evterio.comm.app.AppStartRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str
import standin.backend.uuid

/**
 * Requesting contact with a group member, through the app started from its manifest against
 * the backend stand-in: a group another member made shows in the chat list; its chat's title opens
 * the group details, where a member's row offers a message request; the request is read in that
 * member's rows at the stand-in.
 */
@RunWith(AppStartRunner::class)
class GroupMemberContactJobTest : ContactsJob() {
    @Test
    fun j41_aGroupMemberIsAskedToBecomeAContact() {
        val jo = Person(backend, "JO41", "Jo Owner")
        val kim = Person(backend, "KIM41", "Kim Member")
        val app = SignedInApp(backend, "ANN41", "Ann Member")
        jo.rpc("create_group_conversation_v4", "p_client_conversation_id" to uuid(), "p_title" to "Climbers",
            "p_member_ids" to listOf(kim.id, app.userId))
        backend.trustEachOther(app.userId, jo.id)

        app.tap("Climbers")
        app.tap("Climbers")
        app.see("Kim Member")

        // Jo is a contact already: nothing is asked of him, the contact is only synchronized.
        app.tap("Jo Owner")
        app.tap("Message request")
        app.scrollDown()
        app.see("Contact synchronized")
        assertNull(backend.request(app.userId, jo.id))

        app.tap("Kim Member")
        app.tap("Message request")
        app.scrollDown()
        app.see("Message request sent to Kim Member")
        assertEquals("pending", backend.request(app.userId, kim.id)?.str("status"))
        app.close()
    }
}
