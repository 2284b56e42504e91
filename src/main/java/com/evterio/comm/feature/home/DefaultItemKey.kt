/*
 * Content-type function returning null for every item given.
 */
package com.evterio.comm.feature.home

private object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
