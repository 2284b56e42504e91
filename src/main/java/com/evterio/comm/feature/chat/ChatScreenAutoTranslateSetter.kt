/*
 * Adapts the translation view model into a Boolean callback that toggles incoming
 * auto-translation.
 */
package com.evterio.comm.feature.chat

internal class ChatScreenAutoTranslateSetter(private val viewModel: ChatTranslationViewModel) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.setAutoTranslateIncoming(enabled)
    }
}
