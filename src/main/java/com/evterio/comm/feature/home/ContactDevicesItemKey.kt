package com.evterio.comm.feature.home

import kotlin.jvm.internal.Lambda

/** Maps a list index to the key of the item at that index. */
class ContactDevicesItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {

    /**
     * The index must lie within items, otherwise List.get throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
