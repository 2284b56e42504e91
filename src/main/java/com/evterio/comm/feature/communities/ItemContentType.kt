/*
 * Adapts a per-item contentType function to the lazy list's index-based lookup.
 */
package com.evterio.comm.feature.communities

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
