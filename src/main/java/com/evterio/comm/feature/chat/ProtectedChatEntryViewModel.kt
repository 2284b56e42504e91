/*
 * Decides whether entering a protected chat must pass a gate, which is required while the
 * channel's preferences are locked and the session has not granted that channel id.
 */
package com.evterio.comm.feature.chat

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.security.ProtectedChannelSession
import com.evterio.comm.core.settings.ChatPreferencesStore
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class ProtectedChatEntryViewModel @Inject constructor(
    saved: SavedStateHandle,
    preferences: ChatPreferencesStore,
    protectedSession: ProtectedChannelSession,
) : ViewModel() {
    /**
     * A missing channelId argument yields an empty id, and the value is URL-decoded then trimmed
     * before every lookup below.
     */
    private val channelId: String = Uri.decode(saved.get<String>("channelId").orEmpty()).trim()
    private val initialPreferences = preferences.read(channelId)
    /**
     * Recomputes on each preference or grant change. The synchronous read seeds the first value,
     * and upstream stops five seconds after the last subscriber leaves.
     */
    val gateRequired: StateFlow<Boolean> = combine(
        preferences.observe(channelId),
        protectedSession.grantedChannelIds,
    ) { prefs, granted -> prefs.locked && channelId !in granted }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            initialPreferences.locked && channelId !in protectedSession.grantedChannelIds.value,
        )
}
