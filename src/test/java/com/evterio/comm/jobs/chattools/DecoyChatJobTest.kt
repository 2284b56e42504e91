package com.evterio.comm.jobs.chattools

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.app.MainActivity
import com.evterio.comm.feature.chat.ChatViewModel
import com.evterio.comm.jobs.messaging.MessagingStage
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.BackendStandIn

/**
 * J21 from the start: with "advanced chat privacy" on, Ann's open chat with Bob (see
 * [MessagingStage]) shows a cover conversation instead of his messages; a wrong PIN keeps the
 * cover, hers takes it away.
 */
@RunWith(AppStartRunner::class)
class DecoyChatJobTest {
    private lateinit var stage: MessagingStage

    @After fun stopApp() { if (::stage.isInitialized) stage.stop() }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /**
     * The texts a reader of the screen gets (the merged semantics tree, which leaves out what the
     * screen clears for accessibility, as the cover does with the chat beneath it).
     */
    private fun readable(): List<String> = composeRoots(stage.activity.window.decorView)
        .flatMap { it.semanticsOwner.rootSemanticsNode.all() }
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test
    fun j21_privacyCoverHidesTheChatUntilHerPin() {
        stage = MessagingStage(backend).start()
        val channelId = stage.openChatWith(stage.bob)
        val secret = "the cache is under the bridge"
        stage.bob.send(stage.conversationWith(stage.bob), secret)
        // The chat opens as a notification about it opens it.
        stage.controller.newIntent(Intent(stage.application, MainActivity::class.java).putExtra("open_channel_id", channelId))
        stage.probe.frames { readable().any { secret in it } }

        // The chat tool's switch, as the screen's model calls it.
        val chat = stage.viewModel<ChatViewModel>("chat", "channelId" to channelId)
        val reveal = stage.watch(chat.privacyRevealState)
        chat.setPrivacyHidden(true)
        stage.probe.frames { readable().none { secret in it } }

        chat.verifyPrivacyPin("111111")
        stage.frames { reveal.value.error != null }
        assertEquals("Incorrect PIN", reveal.value.error)
        assertTrue(readable().none { secret in it })

        chat.verifyPrivacyPin("482915")
        stage.probe.frames { readable().any { secret in it } }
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
