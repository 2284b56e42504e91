/*
 * Maps a list index to the key of the item at that index.
 */
package com.evterio.comm.feature.home

class ItemKeyLambda<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {

    override fun invoke(it: Int): Any? = key(items[it])
}
