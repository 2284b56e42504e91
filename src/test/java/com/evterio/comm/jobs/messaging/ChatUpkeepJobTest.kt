package com.evterio.comm.jobs.messaging

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.model.MessageStatus
import com.evterio.comm.feature.chat.ChatChannelState
import com.evterio.comm.feature.chat.ChatDraftStore
import com.evterio.comm.feature.chat.ChatSendState
import com.evterio.comm.feature.chat.ChatViewModel
import com.evterio.comm.jobs.StandInServerRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import org.robolectric.shadows.ShadowDialog
import standin.backend.PgError
import standin.backend.obj
import standin.backend.str

/**
 * Disappearing messages and burn on leave, drafts and the outbox
 * queue screen (opened from Settings) from the start: the app started from its manifest against
 * the backend stand-in, signed in as Ann, with Bob a trusted contact on a device of his own
 * (see [MessagingStage]). The disappearing-message and outbox workers run as the app's
 * WorkManager schedules them; the chat screen is opened as a notification opens it. (Message actions,
 * forward among them, are driven in [MessageActionsJobTest].)
 */
@RunWith(AppStartRunner::class)
class ChatUpkeepJobTest {
    private lateinit var stage: MessagingStage

    @After fun stopApp() { if (::stage.isInitialized) stage.stop() }

    /** Opens a screen as a tapped notification does: a new intent to the running activity. */
    private fun openFromNotification(vararg extras: Pair<String, String>) {
        stage.controller.newIntent(Intent(stage.application, com.evterio.comm.app.MainActivity::class.java).apply {
            extras.forEach { (key, value) -> putExtra(key, value) }
        })
        stage.frames { true }
    }

    private fun nodes(view: View = stage.activity.window.decorView): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> view.semanticsOwner.unmergedRootSemanticsNode.let { root -> generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten().toList() }
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The chat's composer: the text field that offers "Send secure message". */
    private fun composer(): SemanticsNode = nodes().first { node ->
        node.config.getOrNull(SemanticsActions.SetText) != null
    }

    private fun composerText(): String = composer().config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()

    private fun type(text: String) {
        composer().config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        stage.frames { composerText() == text }
    }

    /** Closes the open sheet as the system Back key does. */
    private fun closeSheet() {
        (ShadowDialog.getShownDialogs().last { it.isShowing } as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        stage.frames { "CHAT SETTINGS" !in stage.probe.labels() }
    }

    @Test
    fun j18_j25_j73_timersDraftsAndTheQueue() {
        stage = MessagingStage(backend).start()
        val channelId = stage.openChatWith(stage.bob)
        val chat = stage.viewModel<ChatViewModel>("chat", "channelId" to channelId)
        val messages = stage.watch(chat.messages)
        stage.watch(chat.channelState)
        stage.watch(chat.chatPreferences)
        stage.frames { chat.channelState.value is ChatChannelState.Available }
        val withBob = stage.conversationWith(stage.bob)
        stage.announceNetwork()

        // A plain message from Bob, which stays while the timed ones burn.
        stage.bob.send(withBob, "gate code 4471")
        stage.frames { messages.value.any { it.body == "gate code 4471" } }

        // Ann picks "30 seconds" for the chat on its settings sheet; a blank message is not
        // sent at all (no Send for it), a typed one goes out timed. A timed message counts down
        // from its reader's read receipt (leaving a chat reports only on-read ones): Bob reads
        // Ann's, and the row both phones sync burns 30 seconds later; Ann reads Bob's timed one
        // (the chat is on screen) and leaves the chat. Both then disappear from her phone.
        stage.openChatSettings(channelId)
        stage.probe.tapMenu("Disappearing messages", "30 seconds")
        assertTrue(stage.probe.labels().toString(), "30 seconds" in stage.probe.labels())
        closeSheet()
        val ofAnn = { backend.db.select("messages") { it.str("sender_user_id") == stage.annId && it.str("conversation_id") == withBob } }
        type("   ")
        assertTrue(stage.probe.labels().toString(), "Send" !in stage.probe.labels())
        type("burns after reading")
        stage.probe.tap("Send")
        stage.frames { ofAnn().isNotEmpty() }
        val timed = ofAnn().single().str("id")!!
        assertEquals("after_read" to "30", ofAnn().single().let { it.str("burn_mode") to it.str("burn_seconds") })
        assertEquals("burns after reading", stage.bob.read(timed))
        val read = Instant.now()
        stage.bob.readReceipt(timed)
        val burnAt = Instant.parse((stage.bob.select("messages", "id=eq.$timed").single() as JsonObject).str("burn_at"))
        assertTrue("$read $burnAt", burnAt >= read.plusSeconds(29) && burnAt <= read.plusSeconds(31))
        val bobs = stage.bob.send(withBob, "gone 30 s after Ann reads it", burnMode = "after_read", burnSeconds = 30)
        val shown = { text: String -> stage.probe.layout(); text in stage.probe.labels() }
        stage.frames { shown("burns after reading") && shown("gone 30 s after Ann reads it") }
        stage.frames { backend.db.first("messages") { it.str("id") == bobs }?.str("burn_at") != null }
        stage.probe.tap("Back")
        openFromNotification("open_channel_id" to channelId)
        stage.frames(75) { shown("gate code 4471") && !shown("burns after reading") && !shown("gone 30 s after Ann reads it") }
        assertTrue(Instant.now() >= burnAt)
        // Bob's read-once message: Ann reads it (the chat is on screen), leaves the chat, Bob sees
        // its countdown start and the disappearing-message worker burns Ann's copy.
        val once = stage.bob.send(withBob, "read once then gone", burnMode = "after_read")
        stage.frames { messages.value.any { it.body == "read once then gone" && it.status == MessageStatus.Read } }
        chat.burnMessagesOnLeave()
        stage.frames { backend.db.first("messages") { it.str("id") == once }?.str("burn_at") != null }
        stage.frames(60) { messages.value.none { it.body == "read once then gone" } }
        // Ann's read-once message: once Bob has read it and left, her copy burns and the cleanup
        // worker deletes it at the server.
        chat.send("gone once Bob reads it", DestructTimer.OnRead)
        stage.frames { messages.value.any { it.body == "gone once Bob reads it" && it.remoteMessageId != null } }
        val mine = messages.value.first { it.body == "gone once Bob reads it" }.remoteMessageId!!
        chat.consumeSendState()
        assertEquals("gone once Bob reads it", stage.bob.read(mine))
        stage.bob.rpc("burn_read_messages_on_leave_v2", obj("p_conversation_id" to withBob, "p_message_ids" to listOf(mine)))
        stage.frames(60) { backend.db.first("message_deletions") { it.str("message_id") == mine } != null }
        assertTrue(backend.db.first("messages") { it.str("id") == mine } == null)
        // Once burned, it is done with: no worker keeps burning it or asking the server again.
        val deletes = { backend.requests.count { "delete_message_for_everyone_v1" in it } }
        stage.frames { deletes() > 0 }
        val asked = deletes()
        val later = System.currentTimeMillis() + 3_000
        stage.frames { System.currentTimeMillis() > later }
        assertEquals(asked, deletes())

        // A draft typed in the chat stays when Ann leaves and comes back; emptied, it is gone.
        openFromNotification("open_channel_id" to channelId)
        stage.frames { "Send secure message" in stage.probe.labels() }
        type("see you at the trailhead")
        stage.frames { ChatDraftStore.load(stage.application, channelId) == "see you at the trailhead" }
        // The send RPC is down (the server answers 503), so Ann's messages wait in the outbox.
        val send = backend.rpcs["send_encrypted_message_v4"]!!
        backend.rpcs["send_encrypted_message_v4"] = { _ -> throw PgError(503, "57P03", "the database system is starting up") }
        chat.send("first while down", DestructTimer.Off)
        stage.frames { chat.sendState.value is ChatSendState.Queued }
        chat.consumeSendState()
        chat.send("second while down", DestructTimer.Off)
        stage.frames { chat.sendState.value is ChatSendState.Queued }
        chat.consumeSendState()
        // The queue is one of the Settings screens: back from the chat to the tabs, then there.
        stage.activity.onBackPressedDispatcher.onBackPressed()
        stage.frames { "Settings" in stage.probe.labels() }
        stage.probe.tap("Settings")
        stage.frames { "OFFLINE QUEUE" in stage.probe.labels() }
        stage.probe.tap("OFFLINE QUEUE")
        stage.frames { "2 messages waiting" in stage.probe.labels() }
        // Clearing everything asks for a second tap first; nothing is cleared on the first.
        stage.probe.tap("CLEAR ALL")
        stage.frames { "CONFIRM CLEAR ALL" in stage.probe.labels() }
        assertTrue("2 messages waiting" in stage.probe.labels())
        stage.probe.tap("REMOVE")
        stage.frames { "1 messages waiting" in stage.probe.labels() && "Queued message removed" in stage.probe.labels() }
        // A drain that was already sending it when it was removed finishes (and fails) first.
        stage.frames { WorkManager.getInstance(stage.application).getWorkInfosForUniqueWork("inrange-outbox").get().none { it.state == WorkInfo.State.RUNNING } }
        backend.rpcs["send_encrypted_message_v4"] = send
        stage.probe.tap("RETRY ALL")
        stage.frames { "No queued messages" in stage.probe.labels() && "0 messages waiting" in stage.probe.labels() }
        val delivered = backend.db.select("messages") { it.str("sender_user_id") == stage.annId && it.str("conversation_id") == withBob }
            .map { stage.bob.read(it.str("id")!!) }
        assertEquals(1, delivered.count { it.endsWith("while down") })

        // Drafts again: back in the chat, the draft is in the composer; emptied, it is cleared.
        openFromNotification("open_channel_id" to channelId)
        stage.frames { composerText() == "see you at the trailhead" }
        type("")
        stage.frames { ChatDraftStore.load(stage.application, channelId) == "" }
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
