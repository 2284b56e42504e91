package com.evterio.comm.jobs.chattools

import android.net.Uri
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.chat.ChatViewModel
import com.evterio.comm.feature.chat.ChatWallpaperStore
import com.evterio.comm.jobs.messaging.MessagingStage
import java.io.File
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.BackendStandIn
import standin.backend.str

/**
 * J19 from the start: Ann's per-chat tools on her chat with Bob (see [MessagingStage]): the lock
 * hides the messages until she enters her code, mute reaches her account's chat preferences at the
 * server, and a wallpaper picked for the chat is kept for it.
 */
@RunWith(AppStartRunner::class)
class ChatSettingsJobTest {
    private lateinit var stage: MessagingStage

    @After fun stopApp() { if (::stage.isInitialized) stage.stop() }

    @Test
    fun j19_lockMuteAndWallpaperApplyToTheChat() {
        stage = MessagingStage(backend).start()
        val channelId = stage.openChatWith(stage.bob)
        val chat = stage.viewModel<ChatViewModel>("chat", "channelId" to channelId)
        val messages = stage.watch(chat.messages)
        val locked = stage.watch(chat.protectedAccess)
        val preferences = stage.watch(chat.chatPreferences)
        stage.watch(chat.channelState)
        stage.bob.send(stage.conversationWith(stage.bob), "the gate code is 1234")
        stage.frames { messages.value.any { it.body == "the gate code is 1234" } }

        // Lock: the chat shows nothing until unlocked; a wrong-length code is not even tried.
        chat.setLocked(true)
        stage.frames { locked.value && messages.value.isEmpty() }
        chat.unlockProtectedChannel("12")
        stage.frames { true }
        assertTrue(locked.value)
        chat.unlockProtectedChannelBiometric()
        stage.frames { !locked.value && messages.value.any { it.body == "the gate code is 1234" } }

        // Mute: kept on this device and in Ann's account preferences for the conversation.
        chat.setMuted(true)
        val conversation = stage.conversationWith(stage.bob)
        stage.frames {
            val row = backend.db.first("comms_user_sync_preferences") { it.str("user_id") == stage.annId && it.str("scope") == "chat:$conversation" }
            (row?.get("payload") as? JsonObject)?.str("muted") == "true"
        }
        assertTrue(preferences.value.muted)

        // Wallpaper: the picked picture is copied for this chat; an empty file is refused and sets
        // none.
        val context = stage.application
        val picture = File(context.cacheDir, "dunes.jpg").apply { writeBytes(ByteArray(512) { it.toByte() }) }
        val saved = ChatWallpaperStore.save(context, channelId, Uri.fromFile(picture)).getOrThrow()
        assertEquals(saved, ChatWallpaperStore.path(context, channelId))
        assertEquals(512L, File(saved).length())
        val empty = File(context.cacheDir, "empty.jpg").apply { writeBytes(ByteArray(0)) }
        assertTrue(ChatWallpaperStore.save(context, "other-chat", Uri.fromFile(empty)).isFailure)
        assertNull(ChatWallpaperStore.path(context, "other-chat"))
        assertEquals(saved, ChatWallpaperStore.path(context, channelId))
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
