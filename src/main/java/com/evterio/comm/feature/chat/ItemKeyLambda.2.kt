package com.evterio.comm.feature.chat

/**
 * Turns a key function that takes an item into one that takes an index; index must be valid.
 */
private class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
