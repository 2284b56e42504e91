/*
 * Scrolls the message list to the highlighted search result's position in the timeline, then logs
 * the scroll.
 */
package com.evterio.comm.feature.chat

import android.util.Log
import androidx.compose.foundation.lazy.LazyListState

// Scroll the message list to the highlighted search result.
internal suspend fun scrollToSearchHighlight(searchHighlightedMessageId: String?, timeline: List<ChatTimelineItem>, messageListState: LazyListState, chatSearchMatches: List<Int>) {
    val messageId = searchHighlightedMessageId ?: return
    // Indexes below zero are treated as not found and skip the scroll.
    val index = indexOfMessage(timeline, messageId).takeIf { it >= 0 } ?: return
    messageListState.animateScrollToItem(index)
    Log.i("AnonIncogChat", "stage=chat_search_scrolled index=$index matches=${chatSearchMatches.size}")
}
