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

/**
 * J09 from the start: the app started from its manifest against the backend stand-in, signed in
 * as Ann, with Bob a trusted contact on a second device (see [MessagingStage]); one class per app
 * start, as each class runs in a JVM of its own.
 */
@RunWith(AppStartRunner::class)
class ChatsListJobTest {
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
    fun j09_chatsAreListedOpenedPinnedArchivedAndHidden() {
        val (chats, channelId) = openChatWithBob()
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
