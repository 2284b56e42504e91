package com.evterio.comm.feature.updates

/** Maps an item index to the key computed by `key` for the item at that index. */
class ItemKeyAccessor(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : kotlin.jvm.internal.Lambda<Any?>(1), Function1<Int, Any?> {
  /**
   * An index outside `items` throws. Keys should be unique within the list.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
