package com.evterio.comm.feature.chat

// Default selector for lazy list items: yields no value for any item.
private object SharedMediaNullKey : (Any?) -> Unit? {
    /**
     * Returns null for any input; the argument is never read.
     */
    override fun invoke(item: Any?): Unit? = null
}
