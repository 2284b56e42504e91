/*
 * A key function that returns null for any item, whatever its value.
 */
package com.evterio.comm.feature.channels

private object NullKeyFunction : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
