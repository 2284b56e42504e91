package com.evterio.comm.jobs.messaging

import android.content.ClipboardManager
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.app.MainActivity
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
import standin.backend.obj
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * J12, J13 and J26 from the start: the app started from its manifest against the backend stand-in, signed in
 * as Ann, with Bob a trusted contact on a second device (see [MessagingStage]); one class per app
 * start, as each class runs in a JVM of its own. J12's copy is driven on the chat screen with a
 * finger's touch events.
 */
@RunWith(AppStartRunner::class)
class MessageActionsJobTest {
    private lateinit var stage: MessagingStage

    @After fun stopApp() { if (::stage.isInitialized) stage.stop() }

    @Test
    fun j12_j13_j26_repliesEditsDeletesReactionsAndTypingReachBob() {
        stage = MessagingStage(backend).start()
        val (_, channelId) = stage.openChats(stage.bob)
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
        // J12: copy, on the chat screen: a long press on Ann's reply, Select, then the selection bar's Copy.
        // Every chat is secret, and while secret chats are blurred (the default) a press only reveals a
        // bubble; no screen turns blurring off, so it is turned off in the app's settings store.
        stage.await { stage.activity.settings.let { store -> store.update(store.settings.first().copy(blurSecretChats = false)) } }
        stage.controller.newIntent(Intent(stage.application, MainActivity::class.java).putExtra("open_channel_id", channelId))
        stage.frames { "and a reply" in stage.probe.labels() }
        longPress("and a reply")
        stage.probe.tap("Select")
        stage.probe.tap("Copy")
        val clipboard = stage.application.getSystemService(ClipboardManager::class.java)!!
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.endsWith("] You: and a reply"))
    }

    /** Holds a finger on the bubble showing [text] until its actions open, as a user does, then lifts it. */
    private fun longPress(text: String) {
        val root = composeRoot(stage.activity.window.decorView)!!
        if (root.hasPendingMeasureOrLayout) root.measureAndLayoutForTest()
        val at = generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }
            .flatten().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }.boundsInRoot.center
        val start = SystemClock.uptimeMillis()
        root.view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        stage.frames { "Select" in stage.probe.labels() }
        root.view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0))
        stage.frames { true }
    }

    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
