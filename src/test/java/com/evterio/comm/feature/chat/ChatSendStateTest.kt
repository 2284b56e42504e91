/*
 * Drives ChatViewModel.send and retry through the fixture and reads sendState. A success reports
 * the new local id, a retryable failure becomes Queued, and any other failure becomes an Error
 * whose wording hides backend detail. A second send while one is pending is dropped, and blank
 * text never reaches the repository. The second class checks that a direct chat with no remote
 * conversation refuses to send at all.
 */
package com.evterio.comm.feature.chat

import android.content.Context
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.repository.RemoteResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Sending a text: the state the composer sees, what reaches the outbox, and retries. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatSendStateTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val fixture = ChatFixture(context)
    private val vm = fixture.vm
    private val messages = fixture.messages

    @After
    fun close() = fixture.close()

    /**
     * Waits for sendState to leave Sending, the state it holds while the repository call is
     * pending.
     */
    private fun sendAndSettle(text: String, timer: DestructTimer = DestructTimer.Off, replyToId: String? = null, burn: Boolean = false) {
        vm.send(text, timer, replyToId, burn)
        settleUntil { vm.sendState.value != ChatSendState.Sending }
    }

    @Test
    fun aQueuedMessageIsSentWithItsTimerAndReply() {
        sendAndSettle("hello", DestructTimer.Minutes5, replyToId = "m-0")
        // The id is local-1 because the default sendResult counts the single recorded send.
        assertEquals(ChatSendState.Sent("local-1"), vm.sendState.value)
        assertEquals(ScriptedMessages.Sent(CHANNEL_ID, "hello", DestructTimer.Minutes5, "m-0"), messages.sent.single())
        vm.consumeSendState()
        assertEquals(ChatSendState.Idle, vm.sendState.value)
    }

    @Test
    fun aRetryableFailureIsQueuedAndAnyOtherIsAnError() {
        // retryable = true is the only thing separating this failure from the next one, and it
        // turns the result into Queued instead of Error.
        messages.sendResult = { RemoteResult.Failure("OFFLINE", "network down", retryable = true) }
        sendAndSettle("one")
        assertEquals(
            ChatSendState.Queued("Message queued — it will send automatically when you are back online."),
            vm.sendState.value,
        )

        messages.sendResult = { RemoteResult.Failure("DENIED", "Contact is blocked", retryable = false) }
        sendAndSettle("two")
        assertEquals(ChatSendState.Error("Contact is blocked"), vm.sendState.value)
    }

    @Test
    fun backendDetailsNeverReachTheUser() {
        // The raw message names an RPC, and the user gets a generic line instead; a
        // backend-unreachable message maps to a connection line.
        messages.sendResult = { RemoteResult.Failure("RPC", "PostgREST rpc send_encrypted_message_v4 failed", retryable = false) }
        sendAndSettle("one")
        assertEquals(ChatSendState.Error("Could not complete that action. Please try again."), vm.sendState.value)

        messages.sendResult = { RemoteResult.Failure("BACKEND", "Backend unreachable", retryable = false) }
        sendAndSettle("two")
        assertEquals(ChatSendState.Error("Connection unavailable. Please try again."), vm.sendState.value)
    }

    @Test
    fun aMessageThatCannotBeQueuedIsAnErrorNotQueued() {
        // A thrown exception becomes an Error carrying the exception's own message rather than
        // Queued.
        messages.sendResult = { error("database locked") }
        sendAndSettle("one")
        assertEquals(ChatSendState.Error("database locked"), vm.sendState.value)
    }

    @Test
    fun aSecondSendWhileOneIsInFlightIsDropped() {
        // The first send suspends in HeldSend, so it is still pending when the second send is
        // made.
        val held = HeldSend()
        messages.sendResult = held.script
        vm.send("first", DestructTimer.Off)
        // Waiting for the first recorded send makes sure the second send starts while the first is
        // in flight.
        settleUntil { messages.sent.size == 1 }
        vm.send("second", DestructTimer.Off)
        held.release(RemoteResult.Success("local-first"))
        settleUntil { vm.sendState.value is ChatSendState.Sent }
        assertEquals(listOf("first"), messages.sent.map { it.text })
        // Once settled, the next send goes through.
        sendAndSettle("third")
        assertEquals(listOf("first", "third"), messages.sent.map { it.text })
    }

    @Test
    fun blankTextIsNeverSent() {
        vm.send("   ", DestructTimer.Off)
        // settleUntil { true } returns at once, so this checks the state directly after send
        // returns.
        settleUntil { true }
        assertTrue(messages.sent.isEmpty())
        assertEquals(ChatSendState.Idle, vm.sendState.value)
    }

    @Test
    fun retryingAFailedMessageHandsItBackToTheOutbox() {
        vm.retry("m-failed")
        settleUntil { messages.retried.isNotEmpty() }
        assertEquals(listOf("m-failed"), messages.retried)
    }
}

/** A direct chat that never got a server conversation cannot be sent to. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DisconnectedDirectChatTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun anOldLocalDirectChatRefusesToSend() {
        // With both remote ids null, the channel has no server conversation.
        val fixture = ChatFixture(context, ChatFixture.directChannel(remoteConversationId = null, remoteContactId = null))
        try {
            // The channel is loaded before sending, so send runs against the loaded channel rather
            // than the Loading state.
            fixture.loadChannel()
            fixture.vm.send("hello", DestructTimer.Off)
            settleUntil { fixture.vm.sendState.value != ChatSendState.Idle }
            assertEquals(
                ChatSendState.Error("This old local chat is not connected. Start a new direct chat from Contacts."),
                fixture.vm.sendState.value,
            )
            assertTrue(fixture.messages.sent.isEmpty())
        } finally {
            // This class has no @After, so finally closes the fixture even when an assertion
            // fails.
            fixture.close()
        }
    }
}
