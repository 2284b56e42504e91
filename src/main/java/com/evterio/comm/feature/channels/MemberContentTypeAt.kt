/*
 * Adapts an item-based content-type function to an index-based one over a list.
 */
package com.evterio.comm.feature.channels

private class MemberContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
