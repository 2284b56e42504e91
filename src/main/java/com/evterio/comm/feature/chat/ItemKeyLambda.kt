/*
 * Adapts key functions to index-only lookups over a fixed list; an out-of-range index throws at
 * the list access.
 */
package com.evterio.comm.feature.chat

class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

private class ItemValueKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
