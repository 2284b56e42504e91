/*
 * Turns an item content-type function into one that takes a list index.
 */
package com.evterio.comm.feature.channels

private class RequestContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
