/*
 * Adapts a per-item content-type function to an index-based one via items[index].
 */
package com.evterio.comm.feature.chat

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
