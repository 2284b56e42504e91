/*
 * Exposes the translation view model's outgoing-enabled setter as a Boolean callback.
 */
package com.evterio.comm.feature.chat

internal class ChatScreenOutgoingEnabledSetter(private val viewModel: ChatTranslationViewModel) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.setOutgoingEnabled(enabled)
    }
}
