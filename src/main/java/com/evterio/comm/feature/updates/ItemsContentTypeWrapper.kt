package com.evterio.comm.feature.updates

// Maps an index to the content type of the item at that index.
internal class ItemsContentTypeWrapper(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Same per-index lookup as the key wrapper, but null results are allowed.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
