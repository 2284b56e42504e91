/*
 * Item-to-key function that yields null for any item passed in.
 */
package com.evterio.comm.feature.people

object PeopleScreenDefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
