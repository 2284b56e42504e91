/*
 * Maps an index to a key by applying the function to that channel.
 */
package com.evterio.comm.feature.channels

import com.evterio.comm.domain.model.Channel

class ChannelKeyAdapter(
    private val key: (Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
