/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.evterio.comm.feature.home

class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {

    override fun invoke(it: Int): Any? = contentType(items[it])
}
