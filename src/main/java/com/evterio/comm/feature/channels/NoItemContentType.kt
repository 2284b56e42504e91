/*
 * Gives every item a null content type, whatever the item.
 */
package com.evterio.comm.feature.channels

object NoItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
