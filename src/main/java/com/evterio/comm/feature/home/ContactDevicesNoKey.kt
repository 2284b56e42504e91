package com.evterio.comm.feature.home

import kotlin.jvm.internal.Lambda

/** Default content type for list items: none. */
object ContactDevicesNoKey : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        // Returns null for every item, so all items share one content type.
        return null as String?
    }
}
