/*
 * Turns a per-item key function into a key lookup by index.
 */
package com.evterio.comm.feature.home

private class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
