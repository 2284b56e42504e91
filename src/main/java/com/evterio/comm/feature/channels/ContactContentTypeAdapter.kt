/*
 * Maps an index to a content type by applying the function to that contact.
 */
package com.evterio.comm.feature.channels

import com.evterio.comm.domain.model.InRangeContact

class ContactContentTypeAdapter(
    private val contentType: (InRangeContact) -> Any?,
    private val items: List<InRangeContact>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
