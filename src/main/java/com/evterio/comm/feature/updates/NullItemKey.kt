package com.evterio.comm.feature.updates

/** Default item key: no key for any item. */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument; the Nothing? result fits any nullable key type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
