package com.evterio.comm.core.settings

import com.evterio.comm.domain.model.DestructTimer

/** Per-chat controls stored locally on the device. */
data class ChatPreferences(
    val locked: Boolean = false,
    val muted: Boolean = false,
    val archived: Boolean = false,
    val pinnedChat: Boolean = false,
    val privacyHidden: Boolean = false,
    val screenshotProtection: Boolean = false,
    val pinnedMessageIds: Set<String> = emptySet(),
    val hiddenMessageIds: Set<String> = emptySet(),
    val historyClearedAt: Long = 0L,
    val defaultTimer: DestructTimer = DestructTimer.Off,
    /** The chat screen deletes a selection at once when set; nothing sets it yet, so it asks. */
    val deleteWithoutConfirmation: Boolean = false,
)
