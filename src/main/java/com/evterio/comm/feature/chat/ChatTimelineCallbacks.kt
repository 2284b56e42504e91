package com.evterio.comm.feature.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.evterio.comm.domain.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * A message bubble's actions as remembered function objects, one per message, so a bubble that
 * is recomposed with an equal message keeps the same callbacks.
 */

/** Translates this message into the chat's target language. */
internal class TranslateMessage(
    private val translationVm: ChatTranslationViewModel,
    private val message: Message,
) : () -> Unit {
    override fun invoke() = translationVm.translateMessage(message)
}

/** The message's quick options: picking an emoji toggles that reaction. */
internal class OpenMessageOptions(
    private val vm: ChatViewModel,
    private val message: Message,
) : (String) -> Unit {
    override fun invoke(emoji: String) = vm.toggleReaction(message, emoji)
}

/** Adds the message to the selection, or removes it when it is already selected. */
internal class ToggleMessageSelection(
    private val message: Message,
    private val selectedMessageIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val selected = selectedMessageIds.value
        selectedMessageIds.value = if (message.id in selected) selected - message.id else selected + message.id
    }
}

/** Dismisses the translation error, the same for every message. */
internal class DismissTranslation(
    private val translationVm: ChatTranslationViewModel,
) : () -> Unit {
    override fun invoke() = translationVm.clearError()
}

/** The bubble's Retry: sends a failed outgoing message again. */
internal class RetryTranslation(
    private val vm: ChatViewModel,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        vm.retry(message.id)
    }
}

/**
 * Scrolls to the replied-to message and highlights it. Without the message, or when it is not
 * in the loaded timeline, nothing moves.
 */
internal class JumpToReply(
    private val replyMessage: Message?,
    private val timeline: List<ChatTimelineItem>,
    private val chatUiScope: CoroutineScope,
    private val messageListState: LazyListState,
    private val highlightedMessageId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val target = replyMessage ?: return
        val index = indexOfMessage(timeline, target.id)
        if (index < 0) return
        highlightedMessageId.value = target.id
        chatUiScope.launch { messageListState.animateScrollToItem(index) }
    }
}

/** Makes this message the reply target; replying ends any selection. */
internal class StartReply(
    private val message: Message,
    private val selectedMessageIds: MutableState<Set<String>>,
    private val replyTo: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        selectedMessageIds.value = emptySet()
        replyTo.value = message
    }
}

/** Opens the action sheet for this message. */
internal class ShowMessageActions(
    private val message: Message,
    private val selectedMessageForActions: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        selectedMessageForActions.value = message
    }
}
