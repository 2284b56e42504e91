/*
 * Tracks whether the chat named by the saved "channelId" is on screen. Each visible call registers
 * the chat with ActiveConversationVisibility and clears its notifications, and a hidden call or
 * onCleared unregisters it. Only the first visible call after being hidden marks messages read and
 * refreshes notifications.
 */
package com.evterio.comm.feature.chat

import android.net.Uri
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.notifications.ActiveConversationVisibility
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter
import com.evterio.comm.domain.repository.MessageRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.launch

class ChatVisibilityViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val messages: MessageRepository,
    private val notifications: AnonIncogNotificationCenter,
) : ViewModel() {
    private val channelId = Uri.decode(
        savedStateHandle.get<String>("channelId").orEmpty()
    ).trim()

    @Volatile private var visible = false

    fun setVisible(isVisible: Boolean) {
        if (channelId.isBlank()) return
        if (!isVisible) {
            visible = false
            ActiveConversationVisibility.leave(channelId)
            return
        }
        ActiveConversationVisibility.enter(channelId)
        notifications.clearMessagesForChannel(channelId)
        // Repeated visible calls stop here, so the read sync runs once per visible period; only a
        // hidden call resets the flag.
        if (visible) return
        visible = true
        viewModelScope.launch {
            notifications.refreshMessagesForChannel(channelId)
            // A markRead failure is logged rather than thrown, so the second notification refresh
            // still runs.
            runCatching { messages.markRead(channelId) }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    Log.w("AnonIncogNotification", "Read sync deferred; visible-chat alert already cleared")
                }
            notifications.refreshMessagesForChannel(channelId)
        }
    }

    override fun onCleared() {
        ActiveConversationVisibility.leave(channelId)
        super.onCleared()
    }
}
