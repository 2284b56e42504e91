package com.evterio.comm.feature.channels

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound function reference to [ChannelsViewModel.refreshChats].
 */
internal class ChannelsRefreshChats(p: Any) : Function0<Unit>,
    FunctionReferenceImpl(0, p, ChannelsViewModel::class.java, "refreshChats", "refreshChats()V", 0) {
    /**
     * receiver must be a ChannelsViewModel; any other object throws ClassCastException here.
     */
    override fun invoke() { (this.receiver as ChannelsViewModel).refreshChats() }
}
