package com.evterio.comm.jobs.messaging

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.channels.ChannelsViewModel
import com.evterio.comm.feature.chat.ChatViewModel
import com.evterio.comm.domain.model.DestructTimer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.BackendStandIn
import standin.backend.str
import standin.backend.obj
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * J12, J13 and J26 from the start: the app started from its manifest against the backend stand-in, signed in
 * as Ann, with Bob a trusted contact on a second device (see [MessagingStage]); one class per app
 * start, as each class runs in a JVM of its own.
 */
@RunWith(AppStartRunner::class)
class MessageActionsJobTest {
    private lateinit var stage: MessagingStage

    @After fun stopApp() { if (::stage.isInitialized) stage.stop() }

    /** Ann's chats list and her chat with Bob, opened from the contact, as the Chats tab offers it. */
    private fun openChatWithBob(): Pair<ChannelsViewModel, String> {
        stage = MessagingStage(backend).start()
        val chats = stage.viewModel<ChannelsViewModel>("channels")
        val contacts = stage.watch(chats.contacts)
        stage.watch(chats.channels)
        chats.refreshChats()
        stage.frames { chats.syncState.value !is com.evterio.comm.feature.channels.ConversationSyncState.Syncing }
        stage.frames { contacts.value.any { it.remoteUserId == stage.bob.id } }
        chats.openContact(contacts.value.first { it.remoteUserId == stage.bob.id })
        stage.frames { chats.openedChannel.value != null }
        return chats to chats.openedChannel.value!!
    }

    @Test
    fun j12_j13_j26_repliesEditsDeletesReactionsAndTypingReachBob() {
        val (_, channelId) = openChatWithBob()
        val chat = stage.viewModel<ChatViewModel>("chat", "channelId" to channelId)
        val messages = stage.watch(chat.messages)
        stage.watch(chat.channelState)
        stage.frames { chat.channelState.value is com.evterio.comm.feature.chat.ChatChannelState.Available }
        // J26: typing is reported while the composer holds text.
        chat.onComposerChanged(true)
        stage.frames { backend.db.first("typing_states") { it.str("user_id") == stage.annId }?.str("typing") == "true" }
        chat.send("first draft", DestructTimer.Off)
        stage.frames { messages.value.any { it.body == "first draft" && it.remoteMessageId != null } }
        stage.frames { backend.db.first("typing_states") { it.str("user_id") == stage.annId }?.str("typing") == "false" }
        val first = messages.value.first { it.body == "first draft" }
        // J12: edit, then Bob's device decrypts the new text.
        chat.editMessage(first, "final text")
        stage.frames { backend.db.first("messages") { it.str("id") == first.remoteMessageId }?.str("edit_revision") == "1" }
        assertEquals("final text", stage.bob.read(first.remoteMessageId!!))
        // A reply points at the original on the server.
        chat.consumeSendState()
        chat.send("and a reply", DestructTimer.Off, replyToId = first.id)
        stage.frames { backend.db.first("messages") { it.str("reply_to_message_id") == first.remoteMessageId } != null }
        // J13: Ann reacts to Bob's message and Bob sees it.
        val conversation = backend.db.first("messages") { it.str("id") == first.remoteMessageId }!!.str("conversation_id")!!
        stage.bob.send(conversation, "look at this")
        stage.frames { messages.value.any { it.body == "look at this" } }
        chat.toggleReaction(messages.value.first { it.body == "look at this" }, "\uD83D\uDC4D")
        stage.frames { backend.db.first("message_reactions") { it.str("reactor_user_id") == stage.annId } != null }
        val seen = stage.bob.rpc("list_message_reactions_v1", obj("p_conversation_id" to conversation)) as JsonArray
        assertEquals(listOf("\uD83D\uDC4D"), seen.map { (it as JsonObject).str("emoji") })
        // J12: delete for everyone removes it at the server.
        chat.deleteForEveryone(setOf(first.id))
        stage.frames { backend.db.first("message_deletions") { it.str("message_id") == first.remoteMessageId } != null }
        assertTrue(backend.db.first("messages") { it.str("id") == first.remoteMessageId } == null)
    }

    companion object {
        private lateinit var backend: BackendStandIn

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = BackendStandIn.start()
            System.setProperty("comm.endpoint", backend.url)
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            System.clearProperty("comm.endpoint")
            backend.stop()
        }
    }
}
