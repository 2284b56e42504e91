package com.evterio.comm.feature.home

import kotlin.jvm.internal.Lambda

// Maps a lazy list index to the key of the item at that index.
class KeyForIndex(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // An index outside items throws IndexOutOfBoundsException. Keys should be unique.
        return key(items[index])
    }
}
