package com.evterio.comm.feature.chat

/**
 * Adapts setTargetLanguage to a String callback, passing the value through unchanged.
 */
internal class ChatScreenTargetLanguageSetter(private val receiver: ChatTranslationViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        receiver.setTargetLanguage(p1)
    }
}
