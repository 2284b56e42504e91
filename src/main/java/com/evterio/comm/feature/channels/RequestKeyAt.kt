/*
 * Maps a list index to the key of the item at that index.
 */
package com.evterio.comm.feature.channels

private class RequestKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
