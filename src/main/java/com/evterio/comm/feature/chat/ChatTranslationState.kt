/*
 * Holds one channel's chat translation settings alongside in-progress work: translated texts and
 * pending keys per message, the outgoing draft's translation and the latest error, with every
 * translation switch off by default.
 */
package com.evterio.comm.feature.chat

/**
 * Every property is read-only, so any change is made through copy().
 */
data class ChatTranslationState(
    val channelId: String = "",
    val enabled: Boolean = false,
    val targetLanguage: String = "English",
    val autoTranslateIncoming: Boolean = false,
    val showOriginal: Boolean = true,
    val outgoingEnabled: Boolean = false,
    val outgoingLanguage: String = "English",
    val draftSource: String = "",
    val draftTranslation: String? = null,
    val translatingDraft: Boolean = false,
    val translations: Map<String, String> = emptyMap(),
    val translating: Set<String> = emptySet(),
    val error: String? = null,
)
