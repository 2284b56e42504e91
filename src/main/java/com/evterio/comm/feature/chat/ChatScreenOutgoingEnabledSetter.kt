package com.evterio.comm.feature.chat

/**
 * Adapts setOutgoingEnabled to a Boolean callback, passing the value through unchanged.
 */
internal class ChatScreenOutgoingEnabledSetter(private val receiver: ChatTranslationViewModel) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        receiver.setOutgoingEnabled(p1)
    }
}
