package com.evterio.comm.feature.channels

// Maps a list index to the key of the item at that index
private class MemberKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {
    /**
     * The key function receives the raw element; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
