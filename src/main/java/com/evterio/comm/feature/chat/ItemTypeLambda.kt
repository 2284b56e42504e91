package com.evterio.comm.feature.chat

/**
 * Same index range as ItemKeyLambda; both throw for indices outside items.
 */
class ItemTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Every item has the same (null) content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
