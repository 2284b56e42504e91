package com.evterio.comm.feature.chat

import com.evterio.comm.data.local.entity.MessageAttachmentEntity

// Resolves the lazy list key of the item at the given index.
private class SharedMediaKeyAt(
    private val key: (MessageAttachmentEntity) -> Any,
    private val items: List<MessageAttachmentEntity>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
