/*
 * Maps a requested tool name to the flag that opens its panel, at most once and only after the
 * channel has loaded.
 */
package com.evterio.comm.feature.chat

import androidx.compose.runtime.MutableState
import com.evterio.comm.domain.model.Channel

// Open the tool requested by name once, after the channel is available.
internal suspend fun openRequestedTool(channel: Channel?, openTool: String?, openToolHandled: MutableState<Boolean>, notificationControlsOpen: MutableState<Boolean>, mediaBrowserOpen: MutableState<Boolean>, keptMessagesOpen: MutableState<Boolean>, encryptionInfoOpen: MutableState<Boolean>, disappearingSettingsOpen: MutableState<Boolean>, lockControlsOpen: MutableState<Boolean>, advancedPrivacyOpen: MutableState<Boolean>, chatSettingsOpen: MutableState<Boolean>) {
    // Without a channel the request stays pending, so a later run with the loaded channel can
    // still act on it.
    if (!openToolHandled.value && channel != null) {
        if (!openTool.isNullOrBlank()) {
            // Matching ignores case, so "Media" opens the media browser, and unknown names open
            // nothing.
            when (openTool.lowercase()) {
                "notifications" -> notificationControlsOpen.value = true
                "media" -> mediaBrowserOpen.value = true
                "kept" -> keptMessagesOpen.value = true
                "encryption" -> encryptionInfoOpen.value = true
                "disappearing" -> disappearingSettingsOpen.value = true
                "lock" -> lockControlsOpen.value = true
                "privacy" -> advancedPrivacyOpen.value = true
                "settings" -> chatSettingsOpen.value = true
            }
            // Marked handled even when no name matched, so a request is acted on once.
            openToolHandled.value = true
        }
    }
}
