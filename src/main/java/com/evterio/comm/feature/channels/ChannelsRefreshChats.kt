/*
 * Wraps a receiver as a no-argument function that casts it to ChannelsViewModel and calls
 * refreshChats.
 */
package com.evterio.comm.feature.channels

/**
 * Bound function reference to [ChannelsViewModel.refreshChats].
 */
internal class ChannelsRefreshChats(private val receiver: Any) : Function0<Unit> {
    override fun invoke() { (this.receiver as ChannelsViewModel).refreshChats() }
}
