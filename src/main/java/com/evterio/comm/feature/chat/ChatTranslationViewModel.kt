package com.evterio.comm.feature.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.runtime.LiveRuntimeManager
import com.evterio.comm.data.remote.ChatTranslationClient
import com.evterio.comm.domain.model.Message
import com.evterio.comm.domain.model.MessageStatus
import com.evterio.comm.feature.chat.voice.isVoiceMessageBody
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Per-chat translation: incoming messages on request or automatically, and the outgoing draft.
 * The switches are stored per chat on this device; translations themselves live only in memory.
 * Requests go through ChatTranslationClient, which needs a signed-in session (the supabase
 * client the constructor also receives holds it).
 */
@HiltViewModel
class ChatTranslationViewModel @Inject constructor(
    private val client: ChatTranslationClient,
    internal val runtime: LiveRuntimeManager,
    @Suppress("UNUSED_PARAMETER") supabase: SupabaseClient,
    @param:ApplicationContext private val context: Context,
) : ViewModel() {
    private val prefs = context.getSharedPreferences("anonincog_chat_translation_v1", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow(ChatTranslationState())
    val state: StateFlow<ChatTranslationState> = _state.asStateFlow()

    /** Languages the device names, in English and sorted; the remote list is added after them. */
    internal val installedLanguageCatalog: List<String> = Locale.getAvailableLocales()
        .map { it.getDisplayLanguage(Locale.ENGLISH) }
        .filter { it.isNotBlank() }
        .distinct()
        .sorted()

    internal val _availableLanguages = MutableStateFlow(installedLanguageCatalog)
    val availableLanguages: StateFlow<List<String>> = _availableLanguages.asStateFlow()

    init {
        viewModelScope.launch {
            runtime.features.collect(LanguagesCollector<Unit>(viewModelScope, this@ChatTranslationViewModel))
        }
    }

    /**
     * Loads this chat's switches. Binding the chat already bound keeps the translations made so
     * far; another chat starts from nothing.
     */
    fun bind(channelId: String) {
        if (channelId == _state.value.channelId) return
        val defaults = ChatTranslationState()
        _state.value = ChatTranslationState(
            channelId = channelId,
            enabled = prefs.getBoolean(key(channelId, "enabled"), defaults.enabled),
            targetLanguage = prefs.getString(key(channelId, "target"), null) ?: defaults.targetLanguage,
            autoTranslateIncoming = prefs.getBoolean(key(channelId, "auto"), defaults.autoTranslateIncoming),
            showOriginal = prefs.getBoolean(key(channelId, "original"), defaults.showOriginal),
            outgoingEnabled = prefs.getBoolean(key(channelId, "outgoing"), defaults.outgoingEnabled),
            outgoingLanguage = prefs.getString(key(channelId, "outgoing_language"), null) ?: defaults.outgoingLanguage,
        )
    }

    /** Turning translation off drops the translations shown so far. */
    fun setEnabled(enabled: Boolean) {
        _state.update {
            if (enabled) it.copy(enabled = true)
            else it.copy(enabled = false, translations = emptyMap(), translating = emptySet(), error = null)
        }
        persist { putBoolean(key(it, "enabled"), enabled) }
    }

    /** Translations into the previous language are dropped, so none is shown under the wrong label. */
    fun setTargetLanguage(language: String) {
        if (language.isBlank()) return
        _state.update { it.copy(targetLanguage = language, translations = emptyMap()) }
        persist { putString(key(it, "target"), language) }
    }

    fun setAutoTranslateIncoming(enabled: Boolean) {
        _state.update { it.copy(autoTranslateIncoming = enabled) }
        persist { putBoolean(key(it, "auto"), enabled) }
    }

    fun setShowOriginal(show: Boolean) {
        _state.update { it.copy(showOriginal = show) }
        persist { putBoolean(key(it, "original"), show) }
    }

    fun setOutgoingEnabled(enabled: Boolean) {
        _state.update { it.copy(outgoingEnabled = enabled) }
        persist { putBoolean(key(it, "outgoing"), enabled) }
    }

    /** A draft translated into the previous language is dropped. */
    fun setOutgoingLanguage(language: String) {
        if (language.isBlank()) return
        _state.update { it.copy(outgoingLanguage = language, draftSource = "", draftTranslation = null) }
        persist { putString(key(it, "outgoing_language"), language) }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    /**
     * Translates one message into the target language. Ignored while translation is off, for a
     * blank body or while the same message is already being translated.
     */
    fun translateMessage(message: Message) {
        val current = _state.value
        if (!current.enabled || message.body.isBlank() || message.id in current.translating) return
        _state.update { it.copy(translating = it.translating + message.id, error = null) }
        val language = current.targetLanguage
        viewModelScope.launch {
            val result = client.translate(message.body, language)
            _state.update { state ->
                val settled = state.copy(translating = state.translating - message.id)
                // A result for another chat or a language no longer chosen is dropped.
                when {
                    state.channelId != current.channelId || state.targetLanguage != language || !state.enabled -> settled
                    result.isSuccess -> settled.copy(translations = settled.translations + (message.id to result.getOrThrow()))
                    else -> settled.copy(error = result.exceptionOrNull()?.message ?: "Translation is temporarily unavailable")
                }
            }
        }
    }

    /**
     * With auto-translate on, translates each incoming text message that has no translation yet.
     * Outgoing, burned and voice messages are skipped.
     */
    fun translateIncoming(messages: List<Message>) {
        val current = _state.value
        if (!current.enabled || !current.autoTranslateIncoming) return
        messages
            .filter {
                !it.outgoing && it.status != MessageStatus.Burned && it.body.isNotBlank() &&
                    !it.body.isVoiceMessageBody() && it.id !in current.translations
            }
            .forEach(::translateMessage)
    }

    /**
     * Translates the draft into the outgoing language so the composer can offer it; the result
     * stays until consumed, together with the text it was made from.
     */
    fun translateDraft(text: String) {
        val current = _state.value
        if (text.isBlank() || current.translatingDraft) return
        _state.update { it.copy(translatingDraft = true, draftSource = text, draftTranslation = null, error = null) }
        viewModelScope.launch {
            val result = client.translate(text, current.outgoingLanguage)
            _state.update { state ->
                // A result for another chat or an outgoing language no longer chosen is dropped.
                if (state.channelId != current.channelId) state
                else if (state.outgoingLanguage != current.outgoingLanguage) state.copy(translatingDraft = false)
                else if (result.isSuccess) state.copy(translatingDraft = false, draftTranslation = result.getOrThrow())
                else state.copy(
                    translatingDraft = false,
                    error = result.exceptionOrNull()?.message ?: "Translation is temporarily unavailable",
                )
            }
        }
    }

    fun consumeDraftTranslation() {
        _state.update { it.copy(draftSource = "", draftTranslation = null) }
    }

    /**
     * Translates text into the outgoing language for sending: onReady gets the translation, and on
     * failure the error is shown and onFailure runs, so nothing is sent untranslated.
     */
    fun translateForSend(text: String, onReady: (String) -> Unit, onFailure: () -> Unit) {
        val language = _state.value.outgoingLanguage
        viewModelScope.launch {
            client.translate(text, language)
                .onSuccess(onReady)
                .onFailure { error ->
                    _state.update { it.copy(error = error.message ?: "Translation is temporarily unavailable") }
                    onFailure()
                }
        }
    }

    /** Writes a switch for the bound chat; nothing is stored before a chat is bound. */
    private fun persist(write: android.content.SharedPreferences.Editor.(String) -> Unit) {
        val channelId = _state.value.channelId
        if (channelId.isBlank()) return
        prefs.edit().apply { write(channelId) }.apply()
    }

    private fun key(channelId: String, name: String) = "chat_${channelId}_$name"
}
