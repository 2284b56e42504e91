/*
 * Renders the inside of one chat message bubble. From top to bottom it shows a sender and pin
 * header, a reply quote, any attachment, the body text with optional translation, a footer with
 * edited marker, time and delivery status, and an error notice with a retry button. The covered
 * flag blurs the whole column and drops most of these pieces, but the time line is always drawn.
 * The translation text and its loading state come from the caller. This code only chooses among
 * three layouts: translated text alone, the original with the translation quoted beneath it, or a
 * Translate button.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.evterio.comm.core.design.ReadBlue
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.domain.model.Message
import com.evterio.comm.domain.model.MessageStatus
import com.evterio.comm.feature.chat.voice.VoiceMessageBubble
import com.evterio.comm.feature.chat.voice.VoiceMessageViewModel
import com.evterio.comm.feature.chat.voice.isVoiceMessageBody
import java.text.DateFormat
import java.util.Date

/**
 * Holds no state of its own apart from the view models obtained through hiltViewModel, so every
 * visible change comes from the caller passing new arguments or callbacks.
 */
@Composable
internal fun MessageBubbleContent(
    covered: Boolean,
    message: Message,
    pinned: Boolean,
    replyDisplaySender: String,
    replyTarget: Message?,
    onOpenReply: () -> Unit,
    attachment: MessageAttachmentEntity?,
    translationEnabled: Boolean,
    translatedText: String?,
    showOriginalWithTranslation: Boolean,
    conceal: Boolean,
    selectionMode: Boolean,
    mirrorText: Boolean,
    translationLoading: Boolean,
    onTranslate: () -> Unit,
    onRetry: () -> Unit,
    displaySender: String,
    replyAttachment: MessageAttachmentEntity?,
    onOpenAttachment: (String) -> Unit,
    translationLanguage: String,
    showReadReceipts: Boolean,
) {
    // The blur covers everything in the column, including the timestamp, which stays visible even
    // when other parts are hidden.
    Column(
        modifier = Modifier
            .padding(horizontal = 9.dp, vertical = 6.dp)
            .then(if (covered) Modifier.blur(9.dp) else Modifier),
        horizontalAlignment = Alignment.Start,
    ) {
        // The header appears only for incoming or pinned messages. For example, an outgoing pinned
        // message shows just the pin, with no sender name.
        if (!covered && (!message.outgoing || pinned)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (!message.outgoing) {
                    Text(
                        displaySender,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (pinned) {
                    // This gap is needed only when a sender name precedes the pin.
                    if (!message.outgoing) {
                        Spacer(Modifier.width(5.dp))
                    }
                    Text(
                        "📌",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Spacer(Modifier.height(2.dp))
        }
        // The quote appears whenever replyToId is set, even if the target message is not loaded.
        // In that case the text and indicator are null and canOpen is false, so tapping does
        // nothing useful.
        if (!covered && message.replyToId != null) {
            ReplyQuoteBlock(
                senderName = replyDisplaySender,
                text = replyTarget?.let { replyPreviewText(it, replyAttachment) },
                leadingIndicator = replyTarget?.let { replyPreviewIndicator(it, replyAttachment) },
                canOpen = replyTarget != null,
                onClick = onOpenReply,
            )
            Spacer(Modifier.height(4.dp))
        }
        // While covered, the attachment is omitted entirely rather than just blurred.
        val visibleAttachment = attachment.takeIf { !covered }
        visibleAttachment?.let { item ->
            when {
                // Audio is checked first. View-once images fail the second branch and fall through
                // to the generic card, so they are never shown inline.
                item.mimeType.startsWith("audio/") ->
                    VoiceMessageBubble(
                        attachment = item,
                        messageBody = message.body,
                        vm = hiltViewModel<VoiceMessageViewModel>(),
                    )
                item.mimeType.startsWith("image/") && !item.viewOnce ->
                    InlineImageMessage(item, hiltViewModel<ChatViewModel>()) { onOpenAttachment(item.id) }
                else -> AttachmentMessageCard(item) { onOpenAttachment(item.id) }
            }
            Spacer(Modifier.height(6.dp))
        }
        // This test uses the raw attachment, not visibleAttachment. The body is skipped only when
        // an audio attachment is paired with a voice-message body. An audio file with an ordinary
        // caption still shows its text.
        if (attachment?.mimeType?.startsWith("audio/") != true || !message.body.isVoiceMessageBody()) {
            // A blank translation counts as no translation at all.
            val translatedVisible = translationEnabled && !translatedText.isNullOrBlank()
            if (translatedVisible && !showOriginalWithTranslation) {
                // The error colour follows the original message's safeErrorCode, even when the
                // translated text is what is shown.
                SafeLinkedMessageText(
                    text = translatedText ?: "",
                    modifier = Modifier.graphicsLayer { scaleX = if (mirrorText) -1f else 1f },
                    linkify = !conceal && !selectionMode && !covered,
                    color = if (message.safeErrorCode == null) Color.Unspecified else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // Shows the original body when there is no usable translation or when both
                // versions are wanted. A scaleX of -1 mirrors the text horizontally without
                // changing its layout width.
                SafeLinkedMessageText(
                    text = message.body,
                    modifier = Modifier.graphicsLayer { scaleX = if (mirrorText) -1f else 1f },
                    linkify = !conceal && !selectionMode && !covered,
                    color = if (message.safeErrorCode == null) Color.Unspecified else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // In this mode the original stays above, and the translation is set below a thin
            // primary-coloured bar under its language label.
            if (!covered && translatedVisible && showOriginalWithTranslation) {
                Spacer(Modifier.height(5.dp))
                Row(verticalAlignment = Alignment.Top) {
                    Box(
                        modifier = Modifier
                            .width(2.dp)
                            .heightIn(min = 28.dp)
                            .background(
                                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.72f),
                                shape = RoundedCornerShape(2.dp),
                            ),
                    )
                    Column(modifier = Modifier.padding(start = 7.dp)) {
                        Text(
                            translationLanguage,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        SafeLinkedMessageText(
                            text = translatedText ?: "",
                            modifier = Modifier.graphicsLayer { scaleX = if (mirrorText) -1f else 1f },
                            linkify = !conceal && !selectionMode && !covered,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // Offered only when translation is enabled but no usable translation exists yet. It is
            // hidden for blank, burned or voice bodies. While loading, the button is disabled and
            // its label changes.
            if (!covered && !translatedVisible && translationEnabled && message.body.isNotBlank() && message.status != MessageStatus.Burned && !message.body.isVoiceMessageBody()) {
                TextButton(
                    onClick = onTranslate,
                    enabled = !translationLoading,
                    modifier = Modifier.height(30.dp),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
                ) { Text(if (translationLoading) "Translating…" else "Translate") }
            }
        }
        // The footer row is always composed, so a covered bubble still shows its time.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (!covered && message.editedAt != null) {
                Text(
                    "Edited",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(4.dp))
            }
            // Uses the device locale's short time format on the message's epoch-millisecond
            // timestamp.
            Text(
                DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.timestamp)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Delivery status applies only to outgoing messages. Its text comes from
            // messageStatusLabel, which also receives the read-receipt setting.
            if (!covered && message.outgoing) {
                Spacer(Modifier.width(4.dp))
                val label = messageStatusLabel(message = message, showReadReceipts = showReadReceipts)
                Text(
                    label,
                    style = MaterialTheme.typography.labelSmall,
                    color = when {
                        // Failed is tested first, so it is always red. Read turns ReadBlue only
                        // when read receipts are shown. Otherwise Read uses the primary colour
                        // like every other status.
                        message.status == MessageStatus.Failed -> MaterialTheme.colorScheme.error
                        message.status == MessageStatus.Read && showReadReceipts -> ReadBlue
                        else -> MaterialTheme.colorScheme.primary
                    },
                )
            }
        }
        // This depends only on safeErrorCode, not on direction or status, so it can appear without
        // the Retry button below.
        if (!covered && message.safeErrorCode != null) {
            Text(
                "Couldn’t send yet",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Retry appears only for outgoing messages whose status is Failed, and it hands control
        // back through onRetry.
        if (!covered && message.outgoing && message.status == MessageStatus.Failed) {
            TextButton(onClick = onRetry) {
                Text("Retry")
            }
        }
    }
}
