package com.evterio.comm.feature.chat

/**
 * Adapts setOutgoingLanguage to a String callback, passing the value through unchanged.
 */
internal class ChatScreenOutgoingLanguageSetter(private val receiver: ChatTranslationViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        receiver.setOutgoingLanguage(p1)
    }
}
