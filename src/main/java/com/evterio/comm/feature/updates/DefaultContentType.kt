package com.evterio.comm.feature.updates

/** Default `contentType` for `items`: null for every item. */
object DefaultContentType : kotlin.jvm.internal.Lambda<Any?>(1), Function1<Any?, Any?> {
  /**
   * With null for every item, all items count as one content type.
   */
  override fun invoke(item: Any?): Any? = null
}
