package com.evterio.comm.jobs.chattools

import com.evterio.comm.jobs.StandInServerRule
import android.net.Uri
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.channels.ChannelsViewModel
import com.evterio.comm.feature.channels.visibleChats
import com.evterio.comm.feature.chat.ChatWallpaperStore
import java.io.File
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str

/**
 * From the start: Ann's per-chat tools on her chat with Bob (see [ChatWithBob]): the lock
 * hides the messages until she enters her code, mute reaches her account's chat preferences at the
 * server, and a wallpaper picked for the chat is kept for it. On the chat screen she pins and
 * archives it from its settings sheet, which reaches her account's preferences and moves it in her
 * chats list, searches it and clears it.
 */
@RunWith(AppStartRunner::class)
class ChatSettingsJobTest {
    @get:Rule val chat = ChatWithBob(backend)
    private val stage get() = chat.stage

    /** Ann's account preferences for the chat at the server. */
    private fun synced(): JsonObject? = backend.db.first("comms_user_sync_preferences") {
        it.str("user_id") == stage.annId && it.str("scope") == "chat:${chat.conversation}"
    }?.get("payload") as? JsonObject

    @Test
    fun j19_perChatToolsApplyToTheChat() {
        val channelId = chat.channelId
        val model = chat.chatModel()
        val messages = stage.watch(model.messages)
        val locked = stage.watch(model.protectedAccess)
        val preferences = stage.watch(model.chatPreferences)
        stage.bob.send(chat.conversation, "the gate code is 1234")
        stage.frames { messages.value.any { it.body == "the gate code is 1234" } }

        // Lock: the chat shows nothing until unlocked; a wrong-length code is not even tried.
        model.setLocked(true)
        stage.frames { locked.value && messages.value.isEmpty() }
        model.unlockProtectedChannel("12")
        stage.frames { true }
        assertTrue(locked.value)
        model.unlockProtectedChannelBiometric()
        stage.frames { !locked.value && messages.value.any { it.body == "the gate code is 1234" } }

        // Mute: kept on this device and in Ann's account preferences for the conversation.
        model.setMuted(true)
        stage.frames { synced()?.str("muted") == "true" }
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

        // The chat screen with its settings sheet: pin and archive reach Ann's account preferences.
        stage.bob.send(chat.conversation, "the gate opens at six")
        stage.frames { messages.value.size == 2 }
        chat.showChat(tool = "settings") { "Pin chat" in chat.readable() }
        chat.tap("Pin chat")
        chat.tap("Archive chat")
        stage.frames { synced()?.let { it.str("pinned_chat") == "true" && it.str("archived") == "true" } == true }

        // Search, from the sheet: the hits in the chat are counted.
        chat.tap("Search")
        chat.type("Find", "GATE")
        stage.frames { "1 / 2" in chat.readable() }
        chat.type("Find", "bridge")
        stage.frames { "0 / 0" in chat.readable() }
        chat.tap("Close search")

        // Clear chat, as the menu's "Clear chat" confirmed calls it (the menu is a popup, see
        // ChatWithBob.showChat): the messages leave this device, the chat stays.
        model.clearLocalChat()
        stage.frames { chat.readable().none { "the gate" in it } && messages.value.isEmpty() }

        // Her chats list, by the rule its screen shows chats by (the rows sit below the list's
        // header, past the bottom of Robolectric's small screen): the chat has left "All" for the
        // archive, and is pinned.
        val chats = stage.viewModel<ChannelsViewModel>("channels")
        fun shown(filter: String) = visibleChats(chats.channels.value, filter, "", chats::preferences, { it.name }, emptyMap()).map { it.id }
        assertEquals(emptyList<String>(), shown("ALL"))
        assertEquals(listOf(channelId), shown("ARCHIVED"))
        assertTrue(chats.preferences(channelId).pinnedChat)
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
