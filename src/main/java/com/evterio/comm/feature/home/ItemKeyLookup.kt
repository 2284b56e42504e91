package com.evterio.comm.feature.home

/** Maps an item index to the key of the item at that index. */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
