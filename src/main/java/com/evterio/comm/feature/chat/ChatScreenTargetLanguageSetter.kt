/*
 * Exposes the translation view model's target-language setter as a callback taking a language
 * string.
 */
package com.evterio.comm.feature.chat

internal class ChatScreenTargetLanguageSetter(private val viewModel: ChatTranslationViewModel) : Function1<String, Unit> {
    override fun invoke(language: String) {
        viewModel.setTargetLanguage(language)
    }
}
