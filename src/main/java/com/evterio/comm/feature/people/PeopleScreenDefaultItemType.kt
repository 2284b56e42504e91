/*
 * Item-to-content-type function that yields null for any item passed in.
 */
package com.evterio.comm.feature.people

object PeopleScreenDefaultItemType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
