package com.evterio.comm.jobs.chattools

import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.chat.ChatTranslationViewModel
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * From the start: Ann's chat with Bob (see [ChatWithBob]) translates Bob's incoming texts
 * automatically and her draft before sending, through the stand-in's translate function.
 */
@RunWith(AppStartRunner::class)
class TranslateChatJobTest {
    @get:Rule val chat = ChatWithBob(backend)
    private val stage get() = chat.stage

    @Test
    fun j23_incomingAutoTranslatedAndDraftTranslated() {
        val channelId = chat.channelId
        val messages = stage.watch(chat.chatModel().messages)
        val translation = stage.viewModel<ChatTranslationViewModel>("translation")
        val state = stage.watch(translation.state)
        // The settings dialog: translation on, incoming into Spanish automatically, drafts into French.
        translation.bind(channelId)
        translation.setEnabled(true)
        translation.setTargetLanguage("Spanish")
        translation.setAutoTranslateIncoming(true)
        translation.setOutgoingEnabled(true)
        translation.setOutgoingLanguage("French")

        stage.bob.send(chat.conversation, "Hello, thanks")
        stage.frames { messages.value.any { it.body == "Hello, thanks" } }
        // The screen hands each new list of messages to the translator.
        translation.translateIncoming(messages.value)
        val incoming = messages.value.first { it.body == "Hello, thanks" }
        stage.frames { incoming.id in state.value.translations }
        assertEquals("Hola, gracias", state.value.translations[incoming.id])

        translation.translateDraft("yes please")
        stage.frames { !state.value.translatingDraft && state.value.draftTranslation != null }
        assertEquals("oui s'il vous plaît", state.value.draftTranslation)

        // A language the service does not offer: the user is told, nothing is offered to send.
        translation.consumeDraftTranslation()
        translation.setOutgoingLanguage("Klingon")
        translation.translateDraft("yes")
        stage.frames { !state.value.translatingDraft && state.value.error != null }
        assertEquals("Translation is not configured", state.value.error)
        assertEquals(null, state.value.draftTranslation)
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
