/*
 * Holds in memory the channel IDs granted in this process as a StateFlow; grant adds a non-blank
 * ID, revoke removes one, clear empties the set.
 */
package com.evterio.comm.core.security

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class ProtectedChannelSession @Inject constructor() {
    private val _grantedChannelIds = MutableStateFlow<Set<String>>(emptySet())
    val grantedChannelIds: StateFlow<Set<String>> = _grantedChannelIds.asStateFlow()

    fun grant(channelId: String) {
        // Granting an ID already present gives an equal set, so collectors see no new emission.
        if (channelId.isNotBlank()) _grantedChannelIds.value = _grantedChannelIds.value + channelId
    }

    fun revoke(channelId: String) {
        _grantedChannelIds.value = _grantedChannelIds.value - channelId
    }

    fun clear() {
        _grantedChannelIds.value = emptySet()
    }
}
