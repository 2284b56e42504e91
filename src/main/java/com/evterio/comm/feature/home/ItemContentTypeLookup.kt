package com.evterio.comm.feature.home

/** Maps an item index to the content type of the item at that index. */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
