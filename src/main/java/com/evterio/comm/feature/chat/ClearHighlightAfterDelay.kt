package com.evterio.comm.feature.chat

import android.util.Log

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun clearHighlightAfterDelay(highlightedMessageId: MutableState<String?>) {
  // Nothing to clear when no message is highlighted.
  val highlightedId = highlightedMessageId.value ?: return
  delay(500)
  // Only clear if no other message was highlighted in the meantime.
  if (highlightedMessageId.value == highlightedId) {
    highlightedMessageId.value = null
    // Logs only the first eight characters of the message id.
    Log.i("AnonIncogNotification", "stage=target_highlight_cleared message=${highlightedId.take(8)}")
  }
}
