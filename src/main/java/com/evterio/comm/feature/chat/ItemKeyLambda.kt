package com.evterio.comm.feature.chat

/**
 * Index-only key lookup; an out-of-range index throws from items[index].
 */
class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
