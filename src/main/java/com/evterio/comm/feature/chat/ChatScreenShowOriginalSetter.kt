/*
 * Exposes the translation view model's show-original setter as a Boolean callback.
 */
package com.evterio.comm.feature.chat

internal class ChatScreenShowOriginalSetter(private val viewModel: ChatTranslationViewModel) : Function1<Boolean, Unit> {
    override fun invoke(show: Boolean) {
        viewModel.setShowOriginal(show)
    }
}
