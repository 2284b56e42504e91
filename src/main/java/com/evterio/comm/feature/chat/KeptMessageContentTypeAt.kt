package com.evterio.comm.feature.chat

import com.evterio.comm.domain.model.Message

// Resolves the lazy list content type of the item at the given index.
private class KeptMessageContentTypeAt(
    private val contentType: (Message) -> Any?,
    private val items: List<Message>,
) : (Int) -> Any? {
    /**
     * May return null; an index outside items makes the lookup throw.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
