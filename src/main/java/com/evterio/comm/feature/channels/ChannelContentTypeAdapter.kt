/*
 * Maps an index to a content type by applying the function to that channel.
 */
package com.evterio.comm.feature.channels

import com.evterio.comm.domain.model.Channel

class ChannelContentTypeAdapter(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
