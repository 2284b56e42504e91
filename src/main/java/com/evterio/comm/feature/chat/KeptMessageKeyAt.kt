package com.evterio.comm.feature.chat

import com.evterio.comm.domain.model.Message

// Resolves the lazy list key of the item at the given index.
private class KeptMessageKeyAt(
    private val key: (Message) -> Any,
    private val items: List<Message>,
) : (Int) -> Any {
    /**
     * The index must lie within items, otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
