/*
 * Covers message actions on ChatViewModel: edit, delete for everyone, delete for me and forward.
 * It also covers the composable-side actions StartReply, JumpToReply and ToggleMessageSelection,
 * plus the reply preview and sender label helpers. Results are read from messageActionNotice, a
 * pair of text and an error flag, and from the calls ScriptedMessages records. A test that expects
 * a second notice calls consumeMessageActionNotice first.
 */
package com.evterio.comm.feature.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.model.Message
import com.evterio.comm.domain.model.MessageStatus
import com.evterio.comm.domain.repository.RemoteResult
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Replying to, editing, deleting and forwarding messages. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MessageActionRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val fixture = ChatFixture(context)
    private val vm = fixture.vm
    private val messages = fixture.messages

    @After
    fun close() = fixture.close()

    /**
     * Returns the first notice that is not null, so a notice left over from an earlier action
     * would come back at once; this is why tests consume before acting again.
     */
    private fun notice(): Pair<String, Boolean>? {
        settleUntil { vm.messageActionNotice.value != null }
        return vm.messageActionNotice.value
    }

    @Test
    fun onlyOwnMessagesCanBeEdited() {
        vm.editMessage(message("in", outgoing = false), "changed")
        // No edit is recorded for an incoming message, so it is refused before the repository is
        // reached.
        settleUntil { true }
        assertTrue(messages.edited.isEmpty())

        vm.editMessage(message("out"), "changed")
        // The second value is the error flag, false for success.
        assertEquals("Message edited" to false, notice())
        assertEquals(listOf("out" to "changed"), messages.edited)
    }

    @Test
    fun aRefusedEditIsReportedWithoutBackendDetails() {
        messages.editResult = RemoteResult.Failure("RPC", "rpc edit_encrypted_message_v2 failed", false)
        vm.editMessage(message("out"), "changed")
        assertEquals("Could not complete that action. Please try again." to true, notice())
    }

    @Test
    fun deletingForEveryoneTriesEveryMessageAndReportsAnyFailure() {
        // b returns a refusal and c throws, covering both ways a single delete can fail.
        messages.deleteForEveryoneResult = { id ->
            when (id) {
                "b" -> RemoteResult.Failure("GONE", "already deleted", false)
                "c" -> error("offline")
                else -> RemoteResult.Success(Unit)
            }
        }
        vm.deleteForEveryone(setOf("a", "b", "c"))
        assertEquals("Some messages could not be deleted everywhere" to true, notice())
        // All three ids reach the repository, so failures on b and c do not stop the loop.
        assertEquals(setOf("a", "b", "c"), messages.deletedForEveryone.toSet())

        vm.consumeMessageActionNotice()
        messages.deleteForEveryoneResult = { RemoteResult.Success(Unit) }
        vm.deleteForEveryone(setOf("d"))
        assertEquals("Deleted for everyone" to false, notice())
    }

    @Test
    fun deletingForMeGoesOnPastAFailure() {
        // Deleting a throws; the notice still reports success, and b is still deleted.
        messages.deleteLocalFails = setOf("a")
        vm.deleteForMe(setOf("a", "b"))
        assertEquals("Deleted from this device" to false, notice())
        assertEquals(listOf("b"), messages.deletedLocal)
    }

    @Test
    fun forwardingSendsTheTextsInTimeOrderWithoutTimersAndNotToThisChat() {
        // Given out of time order, with one blank body and one body padded with spaces.
        val picked = listOf(
            message("late", body = "second", timestamp = 20),
            message("blank", body = "   ", timestamp = 15),
            message("early", body = " first ", timestamp = 10),
        )
        // Forwarding into the chat the messages came from is refused, and nothing is sent.
        vm.forwardMessages(CHANNEL_ID, picked)
        settleUntil { true }
        assertTrue(messages.sent.isEmpty())

        vm.forwardMessages("other-chat", picked)
        assertEquals("Forwarded 2 messages" to false, notice())
        // The bodies are sorted by timestamp, trimmed, and blanks are skipped: early at 10 becomes
        // "first", blank at 15 is dropped, late at 20 stays "second", giving a count of 2.
        assertEquals(listOf("first", "second"), messages.sent.map { it.text })
        assertTrue(messages.sent.all { it.channelId == "other-chat" && it.timer == DestructTimer.Off && it.replyToId == null })

        // A refused send is reported; one left queued for sending later is not.
        vm.consumeMessageActionNotice()
        messages.sendResult = { RemoteResult.Failure("GONE", "conversation closed", false) }
        vm.forwardMessages("other-chat", picked)
        assertEquals("Some messages could not be forwarded" to true, notice())
        vm.consumeMessageActionNotice()
        // The one-argument Failure relies on its default fields, and here it counts as queued
        // rather than refused, so the notice reads as success.
        messages.sendResult = { RemoteResult.Failure("offline") }
        vm.forwardMessages("other-chat", picked)
        assertEquals("Forwarded 2 messages" to false, notice())
    }

    @Test
    fun forwardingOnlyEmptyMessagesSaysSo() {
        vm.forwardMessages("other-chat", listOf(message("blank", body = "")))
        assertEquals("No text messages selected to forward" to true, notice())
        assertTrue(messages.sent.isEmpty())
    }

    @Test
    fun startingAReplyEndsTheSelectionAndJumpingNeedsALoadedMessage() {
        val target = message("t")
        val selected = mutableStateOf(setOf("x", "y"))
        val replyTo = mutableStateOf<Message?>(null)
        // invoke runs straight away without pumping the looper; it sets replyTo and empties the
        // selection.
        StartReply(target, selected, replyTo).invoke()
        assertEquals(target, replyTo.value)
        assertTrue(selected.value.isEmpty())

        val highlighted = mutableStateOf<String?>(null)
        val scope = MainScope()
        try {
            val timeline = listOf(ChatTimelineItem.MessageItem(message("other")))
            // The target is not in this timeline, so nothing is highlighted.
            JumpToReply(target, timeline, scope, LazyListState(), highlighted).invoke()
            // A null target also leaves the highlight unset.
            JumpToReply(null, timeline, scope, LazyListState(), highlighted).invoke()
            assertNull(highlighted.value)
            // Once the target is in the timeline, its id becomes the highlighted one.
            JumpToReply(target, timeline + ChatTimelineItem.MessageItem(target), scope, LazyListState(), highlighted).invoke()
            assertEquals("t", highlighted.value)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun selectionTogglesOneMessageAtATime() {
        val selected = mutableStateOf(setOf("a"))
        ToggleMessageSelection(message("b"), selected).invoke()
        assertEquals(setOf("a", "b"), selected.value)
        // Toggling an id that is already selected removes it, and other ids stay selected.
        ToggleMessageSelection(message("a"), selected).invoke()
        assertEquals(setOf("b"), selected.value)
    }

    @Test
    fun replyPreviewsHideBurnedTextAndNameAttachments() {
        // A burned message hides its body, a multi-line body shows only its first line, an
        // outgoing sender is "You", and an incoming one takes the contact's name.
        assertEquals("Message burned", replyPreviewText(message("m", body = "secret", status = MessageStatus.Burned), null))
        assertEquals("first line", replyPreviewText(message("m", body = "first line\nsecond"), null))
        assertEquals("You", messageSenderLabel(message("m"), fixture.channel, fixture.contact, emptyList()))
        assertEquals("Anna", messageSenderLabel(message("m", outgoing = false), fixture.channel, fixture.contact, emptyList()))
    }
}
