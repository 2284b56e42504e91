package com.evterio.comm.feature.chat

import android.util.Log

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

internal suspend fun initialScrollEffect(
    timeline: List<ChatTimelineItem>,
    vm: ChatViewModel,
    messageListState: LazyListState,
    notificationTargetHandled: MutableState<Boolean>,
    initialBottomHandled: MutableState<Boolean>,
    highlightedMessageId: MutableState<String?>,
    initialOpenPositionResolved: MutableState<Boolean>,
    initialUnreadBoundary: State<InitialUnreadBoundary?>,
) {
    if (timeline.isEmpty()) return
    vm.targetMessageId.takeIf { it.isNotBlank() }?.let { targetMessageId ->
        if (notificationTargetHandled.value) return
        val targetIndex = timeline.indexOfMessageTarget(targetMessageId)
        if (targetIndex >= 0) {
            notificationTargetHandled.value = true
            initialBottomHandled.value = true
            val targetId = (timeline[targetIndex] as ChatTimelineItem.MessageItem).message.id
            messageListState.scrollToItem(targetIndex)
            highlightedMessageId.value = targetId
            Log.i(
                "AnonIncogNotification",
                "stage=target_message_scrolled message=${targetMessageId.take(8)} index=$targetIndex highlight_ms=500",
            )
            initialOpenPositionResolved.value = true
        } else {
            highlightedMessageId.value = null
            messageListState.scrollToItem(timeline.lastIndex)
            Log.i(
                "AnonIncogNotification",
                "stage=target_message_missing message=${targetMessageId.take(8)} fallback=bottom_waiting_for_target",
            )
            initialOpenPositionResolved.value = true
        }
        return
    }
    val unreadBoundary = initialUnreadBoundary.value ?: return
    if (!initialBottomHandled.value) {
        highlightedMessageId.value = null
        val currentIds = timeline.mapNotNull { (it as? ChatTimelineItem.MessageItem)?.message?.id }.toSet()
        val firstUnreadId = UnreadBoundaryResolver.firstSurviving(unreadBoundary.messageIds, currentIds)
        val firstUnreadIndex = firstUnreadId?.let { indexOfMessage(timeline, it) } ?: -1
        if (firstUnreadIndex >= 0) {
            initialBottomHandled.value = true
            messageListState.scrollToItem((firstUnreadIndex - 1).coerceAtLeast(0))
            initialOpenPositionResolved.value = true
            Log.i(
                "AnonIncogChat",
                "stage=initial_scroll_first_unread message=${firstUnreadId.orEmpty().take(8)} index=$firstUnreadIndex",
            )
        } else {
            messageListState.scrollToItem(timeline.lastIndex)
            // Repeat the scroll to the bottom after short delays.
            delay(120)
            if (timeline.isNotEmpty()) {
                messageListState.scrollToItem(timeline.lastIndex)
            }
            delay(280)
            if (timeline.isNotEmpty()) {
                messageListState.scrollToItem(timeline.lastIndex)
            }
            initialBottomHandled.value = true
            initialOpenPositionResolved.value = true
            Log.i("AnonIncogChat", "stage=initial_scroll_bottom_settled index=${timeline.lastIndex}")
        }
    }
}
