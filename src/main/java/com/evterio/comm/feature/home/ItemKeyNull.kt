package com.evterio.comm.feature.home

// Default item content type: none
object ItemKeyNull : Function1<Any?, Nothing?> {

  /**
   * Ignores its argument and always returns null, for any item.
   */
  override fun invoke(item: Any?): Nothing? = null
}
