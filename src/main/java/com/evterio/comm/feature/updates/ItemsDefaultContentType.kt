package com.evterio.comm.feature.updates

// Content type used for every contact row: always null.
internal data object ItemsDefaultContentType : Function1<Any?, Any?> { override fun invoke(item: Any?) = null }
