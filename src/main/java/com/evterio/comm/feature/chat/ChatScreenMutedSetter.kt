/*
 * Exposes the chat view model's muted setter as a Boolean callback.
 */
package com.evterio.comm.feature.chat

internal class ChatScreenMutedSetter(private val viewModel: ChatViewModel) : Function1<Boolean, Unit> {
    override fun invoke(muted: Boolean) {
        viewModel.setMuted(muted)
    }
}
