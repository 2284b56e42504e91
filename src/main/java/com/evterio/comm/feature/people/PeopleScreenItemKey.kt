package com.evterio.comm.feature.people

/** Maps an item index to the key of the item at that index. */
class PeopleScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<@JvmWildcard Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie in 0 until items.size, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
