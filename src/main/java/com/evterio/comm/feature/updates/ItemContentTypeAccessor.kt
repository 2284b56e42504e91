package com.evterio.comm.feature.updates

/** Maps an item index to the content type computed by `contentType` for the item at that index. */
class ItemContentTypeAccessor(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : kotlin.jvm.internal.Lambda<Any?>(1), Function1<Int, Any?> {
  /**
   * The item is read at call time, and an out-of-range index throws.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
