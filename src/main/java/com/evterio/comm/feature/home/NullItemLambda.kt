/*
 * A function object that returns null for every contact passed to it.
 */
package com.evterio.comm.feature.home

import com.evterio.comm.domain.model.InRangeContact

private object NullItemLambda : (InRangeContact) -> Any? {
    override fun invoke(item: InRangeContact): Any? = null
}
