/*
 * Adapts a per-item content-type function into an index-based one by looking up items at each
 * index.
 */
package com.evterio.comm.feature.home

import kotlin.jvm.internal.Lambda

class ContactDevicesItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
