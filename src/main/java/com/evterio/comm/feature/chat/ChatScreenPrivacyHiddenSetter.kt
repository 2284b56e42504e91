/*
 * Exposes the chat view model's privacy-hidden setter as a Boolean callback.
 */
package com.evterio.comm.feature.chat

internal class ChatScreenPrivacyHiddenSetter(private val viewModel: ChatViewModel) : Function1<Boolean, Unit> {
    override fun invoke(active: Boolean) {
        viewModel.setPrivacyHidden(active)
    }
}
