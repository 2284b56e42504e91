package com.evterio.comm.feature.communities

// Default content type for lazy list items: none
object NoContentType : (Any?) -> Nothing? {
    /**
     * Every item maps to null, so no item gets a distinct content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
