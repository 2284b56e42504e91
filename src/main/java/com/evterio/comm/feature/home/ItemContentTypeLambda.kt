package com.evterio.comm.feature.home

import com.evterio.comm.domain.model.InRangeContact

private class ItemContentTypeLambda(
    private val contentType: (InRangeContact) -> Any?,
    private val items: List<InRangeContact>
) : (Int) -> Any? {
    /**
     * Maps a list index to that contact's content type; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
