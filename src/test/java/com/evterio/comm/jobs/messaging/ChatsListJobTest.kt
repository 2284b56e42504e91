package com.evterio.comm.jobs.messaging

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.jobs.StandInServerRule
import org.junit.After
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import standin.backend.nowIso
import standin.backend.obj
import standin.backend.str

/**
 * The chats list from the start: the app started from its manifest against the backend stand-in, signed in
 * as Ann, with Bob a trusted contact on a second device (see [MessagingStage]); one class per app
 * start, as each class runs in a JVM of its own. Ann works her chats list by taps and a finger's
 * long press on a chat, on a tall phone screen (a list composes only its visible rows).
 */
@RunWith(AppStartRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatsListJobTest {
    private lateinit var stage: MessagingStage

    @After fun stopApp() { if (::stage.isInitialized) stage.stop() }

    @Test
    fun j09_chatsAreListedOpenedPinnedArchivedAndHidden() {
        stage = MessagingStage(backend).start()
        val probe = stage.probe
        // Ann finds Bob with the list's search, opens their chat and comes back: the list (still
        // searching) shows the chat under Bob's name, above the contact the search found.
        stage.tapChatWith(stage.bob)
        val conversation = stage.conversationWith(stage.bob)
        probe.tap("Back")
        probe.frames { probe.layout(); probe.labels().count { it == "Bob Peer" } == 2 }
        // Pin, from the chat's actions (a long press on it): the row shows the pinned mark.
        stage.longPress("Bob Peer") { "Pin" in probe.dialogLabels() }
        probe.tap("Pin")
        probe.frames { probe.layout(); "Pinned" in probe.labels() }
        // Archive: the chat leaves All for the Archive filter, still pinned.
        stage.longPress("Bob Peer") { "Archive" in probe.dialogLabels() }
        probe.tapLast("Archive")
        probe.frames { probe.layout(); "No chats match" in probe.labels() }
        probe.tap("Archive")
        probe.frames { probe.layout(); "Pinned" in probe.labels() }
        // Delete, confirmed: the chat leaves the list and is hidden for Ann at the server.
        stage.longPress("Bob Peer") { "Delete" in probe.dialogLabels() }
        probe.tap("Delete")
        probe.frames { "Delete chat?" in probe.dialogLabels() }
        probe.tap("Delete")
        probe.frames { probe.layout(); "No chats match" in probe.labels() }
        stage.frames { backend.db.first("conversation_user_tombstones") { it.str("viewer_user_id") == stage.annId && it.str("conversation_id") == conversation } != null }
        // Bob writes again: the chat is back (still archived). Ann hides it on her other device (the
        // server keeps the hide), and when this phone next syncs (Bob's contact row changes) it
        // leaves the list.
        stage.bob.send(conversation, "Still there?")
        probe.frames { probe.layout(); "No chats match" !in probe.labels() }
        backend.db.upsert("conversation_user_tombstones", obj("viewer_user_id" to stage.annId, "conversation_id" to conversation, "hidden_through_at" to nowIso()))
        backend.db.update("contacts", { it.str("owner_user_id") == stage.annId && it.str("contact_user_id") == stage.bob.id }) { it }
        probe.frames { probe.layout(); "No chats match" in probe.labels() }
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
