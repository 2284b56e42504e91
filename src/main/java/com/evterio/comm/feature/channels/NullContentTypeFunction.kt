/*
 * A content-type function that returns null for every item it is given.
 */
package com.evterio.comm.feature.channels

private object NullContentTypeFunction : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
