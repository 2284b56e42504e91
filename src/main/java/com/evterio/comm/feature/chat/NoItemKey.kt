/*
 * Item-key function that returns null for every item, whatever its value.
 */
package com.evterio.comm.feature.chat

private object NoItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
