package com.evterio.comm.feature.chat

/**
 * Adapts ChatViewModel.setLocked to a Boolean callback, passing the value through unchanged.
 */
internal class ChatScreenLockedSetterB(private val viewModel: ChatViewModel) : Function1<Boolean, Unit> {
    override fun invoke(locked: Boolean) {
        viewModel.setLocked(locked)
    }
}
