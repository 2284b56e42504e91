/*
 * Tests ChatTranslationViewModel alongside the chat. applyDraftTranslation writes a translation
 * into the composer only while the composer still holds the source text. Per-chat switches are
 * read back by a new view model bound to the same id. With no signed-in session, every translation
 * request ends in the client's sign-in error. Compose mutableStateOf values play the composer text
 * and the translation state.
 */
package com.evterio.comm.feature.chat

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Translation in a chat: applying a translated draft, the stored switches, and failures. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DraftTranslationTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val fixture = ChatFixture(context)
    private val translation = fixture.translation

    @After
    fun close() = fixture.close()

    @Test
    fun aTranslatedDraftReplacesTheComposerOnlyWhileItStillHoldsTheSource() {
        // A finished draft translation whose draftSource equals the composer text exactly, the one
        // case where it is applied.
        val translated = mutableStateOf(ChatTranslationState(draftSource = "hola amigo", draftTranslation = "hello friend"))
        val text = mutableStateOf("hola amigo")
        runBlocking { applyDraftTranslation(fixture.vm, translation, translated, text) }
        assertEquals("hello friend", text.value)

        // Text typed after the request was made is never overwritten.
        val edited = mutableStateOf("hola amigo, ¿qué tal?")
        // The composer no longer equals draftSource, so the same translation state leaves the text
        // alone.
        runBlocking { applyDraftTranslation(fixture.vm, translation, translated, edited) }
        assertEquals("hola amigo, ¿qué tal?", edited.value)
    }

    @Test
    fun eachChatKeepsItsOwnSwitches() {
        translation.bind("chat-a")
        translation.setEnabled(true)
        translation.setTargetLanguage("French")
        translation.setOutgoingEnabled(true)
        // A blank target language does not replace French, as the reopened view model shows.
        translation.setTargetLanguage("  ")

        // A second view model over the same context has nothing in memory, so what it shows was
        // read back from storage.
        val reopened = ChatTranslationViewModel(
            com.evterio.comm.data.remote.ChatTranslationClient(fixture.client), translation.runtime, fixture.client, context,
        )
        reopened.bind("chat-a")
        assertEquals("French", reopened.state.value.targetLanguage)
        assertTrue(reopened.state.value.enabled && reopened.state.value.outgoingEnabled)
        reopened.bind("chat-b")
        // A chat id with nothing stored gets the default state with only channelId set.
        assertEquals(ChatTranslationState(channelId = "chat-b"), reopened.state.value)
    }

    @Test
    fun aFailedTranslationForSendingSendsNothingAndShowsWhy() {
        translation.bind(CHANNEL_ID)
        var ready: String? = null
        var failed = false
        translation.translateForSend("hello", onReady = { ready = it }, onFailure = { failed = true })
        // Waiting for either callback lets a wrong outcome fail on the assertions below instead of
        // timing out.
        settleUntil { failed || ready != null }
        assertTrue(failed)
        assertEquals(null, ready)
        // Nobody is signed in here, and the client says so.
        assertEquals("Sign in to use translation", translation.state.value.error)
    }

    @Test
    fun messagesAreTranslatedOnlyWhileTranslationIsOn() {
        translation.bind(CHANNEL_ID)
        translation.translateMessage(message("m1", outgoing = false))
        // The looper is not run here, so this reads the state exactly as translateMessage left it
        // with translation off.
        settleUntil { true }
        // Off, no request is made, so nothing can fail.
        assertTrue(translation.state.value.translating.isEmpty())
        assertEquals(null, translation.state.value.error)

        translation.setEnabled(true)
        translation.translateMessage(message("m1", outgoing = false))
        // With translation on, the request runs and fails on the missing session, clearing the
        // in-progress entry and storing no translation.
        settleUntil { translation.state.value.error != null }
        assertEquals("Sign in to use translation", translation.state.value.error)
        assertTrue(translation.state.value.translating.isEmpty())
        assertFalse("m1" in translation.state.value.translations)
    }
}
