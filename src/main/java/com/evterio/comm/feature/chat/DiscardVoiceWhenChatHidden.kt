package com.evterio.comm.feature.chat

import androidx.compose.runtime.State
import com.evterio.comm.feature.chat.voice.VoiceMessageViewModel

// Drop any unsent voice message and stop playback when access is lost or privacy hides the chat.
internal suspend fun discardVoiceWhenChatHidden(voiceVm: VoiceMessageViewModel, protectedAccess: State<Boolean>, privacyHidden: State<Boolean>) {
    // Either condition alone triggers cleanup; the unsent recording is discarded, not kept for
    // later sending.
    if (!protectedAccess.value || privacyHidden.value) {
        voiceVm.cancelUnsent()
        voiceVm.stopPlayback()
    }
}
