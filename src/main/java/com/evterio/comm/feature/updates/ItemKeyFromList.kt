package com.evterio.comm.feature.updates

/** Maps a list index to the key of the item at that index. */
class ItemKeyFromList(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must lie within items; the key function may receive a null item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
