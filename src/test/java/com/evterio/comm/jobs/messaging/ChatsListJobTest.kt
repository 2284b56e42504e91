package com.evterio.comm.jobs.messaging

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.chat.ChatViewModel
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.jobs.StandInServerRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str

/**
 * J09 from the start: the app started from its manifest against the backend stand-in, signed in
 * as Ann, with Bob a trusted contact on a second device (see [MessagingStage]); one class per app
 * start, as each class runs in a JVM of its own.
 */
@RunWith(AppStartRunner::class)
class ChatsListJobTest {
    private lateinit var stage: MessagingStage

    @After fun stopApp() { if (::stage.isInitialized) stage.stop() }

    @Test
    fun j09_chatsAreListedOpenedPinnedArchivedAndHidden() {
        stage = MessagingStage(backend).start()
        val (chats, channelId) = stage.openChats(stage.bob)
        val conversation = backend.db.first("conversation_members") { it.str("user_id") == stage.bob.id }?.str("conversation_id")
        stage.frames { chats.channels.value.any { it.id == channelId } }
        // The chats list shows the chat under Bob's name.
        assertEquals("Bob Peer", chats.channels.value.first { it.id == channelId }.name)
        chats.togglePin(channelId)
        chats.toggleArchive(channelId)
        stage.frames { chats.preferences(channelId).let { it.pinnedChat && it.archived } }
        chats.delete(channelId)
        stage.frames { chats.channels.value.none { it.id == channelId } }
        stage.frames { backend.db.first("conversation_user_tombstones") { it.str("viewer_user_id") == stage.annId && it.str("conversation_id") == conversation } != null }
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
