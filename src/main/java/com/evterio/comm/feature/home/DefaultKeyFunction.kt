package com.evterio.comm.feature.home

import kotlin.jvm.internal.Lambda

// Default content type for lazy list items: none.
object DefaultKeyFunction : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * Every item maps to null, whatever it is.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
