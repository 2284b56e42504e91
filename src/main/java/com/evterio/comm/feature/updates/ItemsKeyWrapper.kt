package com.evterio.comm.feature.updates

// Maps an index to the key of the item at that index.
internal class ItemsKeyWrapper(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Index must lie within items; the caller passes count = items.size.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
