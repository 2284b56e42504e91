package com.evterio.comm.feature.home

/** Default content type for LazyList items: always null. */
internal object DefaultItemContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
