package com.evterio.comm.feature.chat

// Default selector for lazy list items: yields no value for any item.
private object KeptMessageNullKey : (Any?) -> Unit? {
    /**
     * Returns null for every input, whatever the item's type.
     */
    override fun invoke(item: Any?): Unit? = null
}
