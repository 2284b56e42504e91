package com.evterio.comm.feature.chat

/**
 * Adapts setAutoTranslateIncoming to a Boolean callback, passing the value through unchanged.
 */
internal class ChatScreenAutoTranslateSetter(private val receiver: ChatTranslationViewModel) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        receiver.setAutoTranslateIncoming(p1)
    }
}
