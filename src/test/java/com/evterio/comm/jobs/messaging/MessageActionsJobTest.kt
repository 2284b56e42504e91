package com.evterio.comm.jobs.messaging

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.jobs.calls.switchBeside
import com.evterio.comm.jobs.calls.tapSwitchBeside
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.backend.str
import standin.backend.obj
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Message actions, reactions and typing from the start: the app started from its manifest against the backend stand-in, signed in
 * as Ann, with Bob and Cid trusted contacts on devices of their own (see [MessagingStage]); one class per app
 * start, as each class runs in a JVM of its own. Everything is done on the screens, by taps, typing and a
 * finger's long presses and double taps on the bubbles, on a tall phone screen (a list composes only its
 * visible rows).
 */
@RunWith(AppStartRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MessageActionsJobTest {
    private lateinit var stage: MessagingStage

    @After fun stopApp() { if (::stage.isInitialized) stage.stop() }

    /** Ann's newest message at the server in [conversation]. */
    private fun sentBy(conversation: String) = backend.db.select("messages") {
        it.str("sender_user_id") == stage.annId && it.str("conversation_id") == conversation
    }.lastOrNull()

    @Test
    fun j12_j13_j26_repliesEditsDeletesReactionsAndTypingReachBob() {
        val cid = MessagingStage.Peer(backend, RuntimeEnvironment.getApplication(), "Cid Peer", "CIDPEER")
        stage = MessagingStage(backend).start(cid)
        val probe = stage.probe
        // Every chat is secret, and while secret chats are blurred (the default) a press only
        // reveals a bubble: Ann turns blurring off in Settings, CHATS.
        probe.tap("Settings")
        probe.frames { "SETTINGS" in probe.labels() }
        probe.tap("CHATS")
        probe.frames { "Blur secret chats" in probe.labels() }
        tapSwitchBeside("Blur secret chats")
        probe.frames { switchBeside("Blur secret chats").config[SemanticsProperties.ToggleableState] == ToggleableState.Off }
        probe.tap("←")
        // Her chat with Cid, to forward into later, then her chat with Bob.
        stage.tapChatWith(cid)
        probe.tap("Back")
        stage.tapChatWith(stage.bob)
        val withBob = stage.conversationWith(stage.bob)

        // Typing is reported while the composer holds text.
        probe.type("Send secure message", "first draft")
        stage.frames { backend.db.first("typing_states") { it.str("user_id") == stage.annId }?.str("typing") == "true" }
        probe.tap("Send")
        stage.frames { sentBy(withBob) != null }
        stage.frames { backend.db.first("typing_states") { it.str("user_id") == stage.annId }?.str("typing") == "false" }
        val first = sentBy(withBob)!!.str("id")!!
        // Sent (✓): a bubble whose status changes under a finger drops the press.
        probe.frames { "✓" in probe.labels() }
        // Edit, then Bob's device decrypts the new text.
        stage.longPress("first draft") { "Edit" in probe.labels() }
        probe.tap("Edit")
        probe.typeInDialog("final text")
        probe.tap("Save")
        stage.frames { backend.db.first("messages") { it.str("id") == first }?.str("edit_revision") == "1" }
        assertEquals("final text", stage.bob.read(first))
        // The edited bubble's actions act on the edited text: Edit offers it again, Reply quotes it.
        stage.longPress("final text") { "Edit" in probe.labels() }
        probe.tap("Edit")
        probe.frames { "Edit message" in probe.labels() }
        assertTrue(probe.nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "final text" })
        probe.tap("Cancel")
        // A reply points at the original on the server.
        stage.longPress("final text") { "Reply" in probe.labels() }
        probe.tap("Reply")
        probe.frames { "Replying to You" in probe.labels() }
        assertEquals(2, probe.labels().count { it == "final text" })
        probe.type("Send secure message", "and a reply")
        probe.tap("Send")
        stage.frames { backend.db.first("messages") { it.str("reply_to_message_id") == first } != null }
        val reply = backend.db.first("messages") { it.str("reply_to_message_id") == first }!!.str("id")!!

        // Ann double-taps Bob's message, which reacts with a heart, and Bob sees it.
        stage.bob.send(withBob, "look at this")
        stage.frames { "look at this" in probe.labels() }
        stage.doubleTap("look at this")
        stage.frames { backend.db.first("message_reactions") { it.str("reactor_user_id") == stage.annId } != null }
        val seen = stage.bob.rpc("list_message_reactions_v1", obj("p_conversation_id" to withBob)) as JsonArray
        assertEquals(listOf("\u2764\uFE0F"), seen.map { (it as JsonObject).str("emoji") })
        // Forwarded to Cid's chat, it reaches Cid's device.
        stage.longPress("look at this") { "Select" in probe.labels() }
        probe.tap("Select")
        probe.tap("Forward")
        probe.frames { "Forward to" in probe.labels() }
        probe.tap("Cid Peer")
        stage.frames { "Forwarded" in probe.labels() }
        val withCid = stage.conversationWith(cid)
        stage.frames { sentBy(withCid) != null }
        assertEquals("look at this", cid.read(sentBy(withCid)!!.str("id")!!))
        // Pinned, it heads the chat (the heading shows its text too).
        stage.longPress("look at this") { "Pin" in probe.labels() }
        probe.tap("Pin")
        stage.frames { "Pinned · Bob Peer" in probe.labels() }
        // Copy, from the selection bar.
        stage.longPress("and a reply") { "Select" in probe.labels() }
        probe.tap("Select")
        probe.tap("Copy")
        val clipboard = stage.application.getSystemService(ClipboardManager::class.java)!!
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.endsWith("] You: and a reply"))
        // Delete for everyone removes it at the server.
        stage.longPress("and a reply") { "Delete" in probe.labels() }
        probe.tap("Delete")
        probe.tap("Delete for everyone")
        stage.frames { backend.db.first("message_deletions") { it.str("message_id") == reply } != null }
        assertTrue(backend.db.first("messages") { it.str("id") == reply } == null)
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
