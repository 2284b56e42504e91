/*
 * Draws one chat message bubble plus the reply quote, link text and attachment card pieces that go
 * with it. MessageBubble keeps reveal and quick reaction state per message id and builds tap and
 * drag handlers from it. It wraps MessageBubbleContent in a colored Surface and, below the bubble,
 * shows the quick reaction row and the reaction chips. A single covered flag, taken from the
 * secret chat setting and the two reveal states, hides the text, the quick reactions and the chips
 * together. SafeLinkedMessageText makes only https matches tappable, and only when its caller asks
 * for links.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.domain.model.Message

/**
 * The six emoji offered in the quick reaction row, in display order; the chosen one is passed
 * as-is to onOpenMessageOptions.
 */
private val QUICK_REACTIONS = listOf("\u2764\uFE0F", "👍", "😂", "😮", "😢", "🙏")

// Only https links become tappable; anything else in the text stays plain.
private val SAFE_LINK = Regex("""https://[^\s<>"]+""")

/**
 * One message in the timeline. In a secret chat the bubble is covered: holding it shows the text
 * while pressed, and a double tap shows it for a few seconds. Otherwise a double tap reacts with ❤
 * and opens the quick reactions, a long press opens the message actions, a drag to the right
 * replies, and in selection mode a tap selects.
 */
@Composable
internal fun MessageBubble(
    message: Message,
    senderLabel: String,
    attachment: MessageAttachmentEntity?,
    replyTo: Message?,
    replySenderLabel: String?,
    replyAttachment: MessageAttachmentEntity?,
    secretChat: Boolean,
    showReadReceipts: Boolean,
    isSelected: Boolean,
    selectionMode: Boolean,
    isPinned: Boolean,
    reactions: List<MessageReactionsRepository.ReactionGroup>,
    myReaction: String?,
    canReact: Boolean,
    isTranslationEnabled: Boolean,
    translatedText: String?,
    isTranslating: Boolean,
    targetLanguage: String,
    showOriginal: Boolean,
    mirrorEnabled: Boolean,
    onTranslateMessage: () -> Unit,
    onOpenMessageOptions: (String) -> Unit,
    onToggleSelection: () -> Unit,
    onDismissTranslation: () -> Unit,
    onRetryTranslation: () -> Unit,
    onJumpToReply: () -> Unit,
    onReplySelection: () -> Unit,
    onMessageActions: () -> Unit,
) {
    // Resolved from the nearest ViewModelStoreOwner rather than passed in; it supplies only the
    // attachment open action below.
    val chatVm = hiltViewModel<ChatViewModel>()
    // Keyed on message.id, so when a recycled list slot shows another message, every reveal and
    // reaction flag starts again at false instead of carrying over.
    val pressReveal = remember(message.id) { mutableStateOf(false) }
    val timedReveal = remember(message.id) { mutableStateOf(false) }
    val quickReactionOpen = remember(message.id) { mutableStateOf(false) }
    // The effect restarts each time timedReveal flips, so each new double tap starts its own hide;
    // the hiding itself is left to hideRevealAfterDelay.
    LaunchedEffect(message.id, timedReveal.value) { hideRevealAfterDelay(timedReveal) }
    val conceal = secretChat
    // Outside a secret chat this is always false. In a secret chat it is true until either reveal
    // is active, so holding the bubble (pressReveal true) uncovers it at once.
    val covered = conceal && !pressReveal.value && !timedReveal.value
    // The handler is rebuilt whenever a key changes, so it never acts on an old myReaction or
    // callback; a reaction from it goes through onOpenMessageOptions.
    val tapHandler = remember(conceal, selectionMode, canReact, myReaction, onOpenMessageOptions, onMessageActions, onToggleSelection) {
        MessageBubbleTapHandler(
            conceal = conceal,
            selectionMode = selectionMode,
            reactionsEnabled = canReact,
            myReaction = myReaction,
            onReaction = onOpenMessageOptions,
            timedReveal = timedReveal,
            quickReactionOpen = quickReactionOpen,
            onActions = onMessageActions,
            pressReveal = pressReveal,
            onToggleSelection = onToggleSelection,
        )
    }
    // The drag handler depends only on selection mode and the reply callback, so reaction or
    // reveal changes do not rebuild it.
    val dragHandler = remember(selectionMode, onReplySelection) { MessageBubbleReplyDragHandler(selectionMode, onReplySelection) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalArrangement = if (message.outgoing) Arrangement.End else Arrangement.Start,
    ) {
        Column(horizontalAlignment = if (message.outgoing) Alignment.End else Alignment.Start) {
            // Taps and drags use separate pointerInput modifiers, so each detector restarts only
            // when its own keys change.
            Surface(
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .pointerInput(conceal, selectionMode, canReact, myReaction, tapHandler, block = tapHandler)
                    .pointerInput(selectionMode, dragHandler, block = dragHandler),
                shape = RoundedCornerShape(14.dp),
                color = when {
                    // Selection color is checked first, so a selected outgoing message shows as
                    // selected, not as outgoing.
                    isSelected -> MaterialTheme.colorScheme.secondaryContainer
                    message.outgoing -> MaterialTheme.colorScheme.primaryContainer
                    else -> MaterialTheme.colorScheme.surfaceVariant
                },
            ) {
                // Both covered and conceal are passed: covered follows the reveal state, while
                // conceal stays true for the whole secret chat.
                MessageBubbleContent(
                    covered = covered,
                    message = message,
                    pinned = isPinned,
                    replyDisplaySender = replySenderLabel.orEmpty(),
                    replyTarget = replyTo,
                    onOpenReply = onJumpToReply,
                    attachment = attachment,
                    translationEnabled = isTranslationEnabled,
                    translatedText = translatedText,
                    showOriginalWithTranslation = showOriginal,
                    conceal = conceal,
                    selectionMode = selectionMode,
                    mirrorText = mirrorEnabled,
                    translationLoading = isTranslating,
                    onTranslate = onTranslateMessage,
                    onRetry = onRetryTranslation,
                    displaySender = senderLabel,
                    replyAttachment = replyAttachment,
                    onOpenAttachment = chatVm::openAttachment,
                    translationLanguage = targetLanguage,
                    showReadReceipts = showReadReceipts,
                )
            }
            // canReact and covered are checked again here, so a row that is already open
            // disappears when reacting is turned off or the bubble gets covered.
            if (quickReactionOpen.value && canReact && !covered) {
                Row {
                    // Each button closes the row before reporting its emoji, so a tap never leaves
                    // the row open.
                    QUICK_REACTIONS.forEach { emoji ->
                        TextButton(onClick = {
                            quickReactionOpen.value = false
                            onOpenMessageOptions(emoji)
                        }) { Text(emoji) }
                    }
                }
            }
            // Reactions stay hidden while the bubble is covered, like its text.
            if (reactions.isNotEmpty() && !covered) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    reactions.forEach { group ->
                        Surface(
                            modifier = Modifier.clickable(enabled = canReact) { onOpenMessageOptions(group.emoji) },
                            shape = RoundedCornerShape(10.dp),
                            color = if (group.reactedByMe) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                        ) {
                            // The count appears only above one: a group with three reactions shows
                            // the emoji followed by 3, and a single reaction shows the emoji
                            // alone.
                            Text(
                                if (group.count > 1) "${group.emoji} ${group.count}" else group.emoji,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The quoted message inside a reply. Without the replied-to message loaded there is no preview and
 * the quote cannot be opened.
 */
@Composable
internal fun ReplyQuoteBlock(
    senderName: String,
    text: String?,
    leadingIndicator: String?,
    canOpen: Boolean,
    onClick: () -> Unit,
) {
    // Clicks are disabled rather than ignored when the quote cannot be opened.
    Surface(
        modifier = Modifier.clickable(enabled = canOpen, onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.55f),
    ) {
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
            Text(senderName, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            // listOfNotNull drops a null indicator, and a missing text becomes "Message
            // unavailable", so a quote with an indicator and no text reads as the indicator, a
            // space, then "Message unavailable".
            Text(
                listOfNotNull(leadingIndicator, text ?: "Message unavailable").joinToString(" "),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Message text whose https links open in the browser, only while linkify is on; concealed and
 * selection states pass false so a tap never leaves the app by accident.
 */
@Composable
internal fun SafeLinkedMessageText(
    text: String,
    modifier: Modifier = Modifier,
    linkify: Boolean,
    color: Color,
    style: TextStyle,
) {
    // Plain text with no annotation work whenever links are off or the text holds no https match.
    if (!linkify || !SAFE_LINK.containsMatchIn(text)) {
        Text(text, modifier = modifier, color = color, style = style)
        return
    }
    val annotated = buildAnnotatedString {
        // last marks the index just past the previous link, and the text between links is appended
        // without a link.
        var last = 0
        SAFE_LINK.findAll(text).forEach { match ->
            append(text.substring(last, match.range.first))
            pushLink(LinkAnnotation.Url(match.value))
            append(match.value)
            pop()
            last = match.range.last + 1
        }
        append(text.substring(last))
    }
    Text(annotated, modifier = modifier, color = color, style = style)
}

/** A file attachment as a card; an opened view-once file can no longer be opened. */
@Composable
internal fun AttachmentMessageCard(attachment: MessageAttachmentEntity, onOpen: () -> Unit) {
    // Only a view-once file that has been opened counts as consumed; a file that is not view-once
    // stays openable even when consumedAt is set.
    val consumed = attachment.viewOnce && attachment.consumedAt != null
    // Once the file is consumed, clicks are disabled, so onOpen cannot run again for it.
    Surface(
        modifier = Modifier.widthIn(min = 180.dp, max = 280.dp).clickable(enabled = !consumed, onClick = onOpen),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.6f),
    ) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(attachmentGlyph(attachment.mimeType), modifier = Modifier.padding(end = 8.dp), style = MaterialTheme.typography.titleLarge)
            // View-once cards show their state and media kind in place of AttachmentInfo.
            if (attachment.viewOnce) {
                Column {
                    Text(if (consumed) "Opened" else "View once", style = MaterialTheme.typography.labelMedium)
                    Text(mediaLabel(attachment.mimeType), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            } else {
                // Files that are not view-once always show AttachmentInfo, whether or not they
                // were opened.
                AttachmentInfo(attachment)
            }
        }
    }
}
