package com.evterio.comm.feature.chat

/**
 * Adapts setShowOriginal to a Boolean callback, passing the value through unchanged.
 */
internal class ChatScreenShowOriginalSetter(private val receiver: ChatTranslationViewModel) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        receiver.setShowOriginal(p1)
    }
}
