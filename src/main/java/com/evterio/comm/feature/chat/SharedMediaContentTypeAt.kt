package com.evterio.comm.feature.chat

import com.evterio.comm.data.local.entity.MessageAttachmentEntity

// Resolves the lazy list content type of the item at the given index.
private class SharedMediaContentTypeAt(
    private val contentType: (MessageAttachmentEntity) -> Any?,
    private val items: List<MessageAttachmentEntity>,
) : (Int) -> Any? {
    /**
     * May return null for an item; an index outside items makes the lookup throw.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
