package com.evterio.comm.feature.home

import com.evterio.comm.domain.model.InRangeContact

private class ItemKeyLambda(
    private val key: (InRangeContact) -> Any,
    private val items: List<InRangeContact>
) : (Int) -> Any {
    /**
     * Maps a list index to that contact's key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
