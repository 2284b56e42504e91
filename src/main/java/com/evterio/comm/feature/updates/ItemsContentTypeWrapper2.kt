package com.evterio.comm.feature.updates

// Maps an index to the content type of the item at that index.
internal class ItemsContentTypeWrapper2(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Unlike the key wrapper, a null content type is allowed here.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
