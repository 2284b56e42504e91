package com.evterio.comm.feature.chat

/**
 * Adapts setPrivacyHidden to a Boolean callback, passing the value through unchanged.
 */
internal class ChatScreenPrivacyHiddenSetter(private val receiver: ChatViewModel) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        receiver.setPrivacyHidden(p1)
    }
}
