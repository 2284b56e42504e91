/*
 * Maps an index to a key by applying the function to that contact.
 */
package com.evterio.comm.feature.channels

import com.evterio.comm.domain.model.InRangeContact

class ContactKeyAdapter(
    private val key: (InRangeContact) -> Any,
    private val items: List<InRangeContact>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
