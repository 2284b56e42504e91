/*
 * Exposes the translation view model's outgoing-language setter as a callback taking the language
 * string.
 */
package com.evterio.comm.feature.chat

internal class ChatScreenOutgoingLanguageSetter(private val viewModel: ChatTranslationViewModel) : Function1<String, Unit> {
    override fun invoke(language: String) {
        viewModel.setOutgoingLanguage(language)
    }
}
