package com.evterio.comm.feature.chat

import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.Message
import com.evterio.comm.domain.model.MessageStatus
import com.evterio.comm.feature.chat.voice.isVoiceMessageBody

/**
 * Who a message is from as the chat shows it. Outgoing messages are "You". In a direct chat an
 * incoming message is from the chat's contact; in a group the sender's remote user id is looked up
 * among the known contacts.
 */
internal fun messageSenderLabel(
    message: Message,
    channel: Channel?,
    contact: InRangeContact?,
    chatContacts: List<InRangeContact>,
): String {
    if (message.outgoing) return "You"
    if (channel?.type == ChannelType.Direct && contact != null) return ContactIdentity.primary(contact)
    return chatContacts.firstOrNull { it.remoteUserId == message.sender }
        ?.let(ContactIdentity::primary)
        ?: ContactIdentity.shortId(message.sender)
}

/**
 * One-line preview of a replied-to message. A burned message never shows its text; a message that
 * is only an attachment shows what kind of attachment it is.
 */
internal fun replyPreviewText(message: Message, attachment: MessageAttachmentEntity?): String {
    if (message.status == MessageStatus.Burned) return "Message burned"
    val body = message.body.trim()
    if (attachment != null && attachment.mimeType.startsWith("audio/") && body.isVoiceMessageBody()) return "Voice message"
    if (body.isNotEmpty()) return body.lineSequence().first()
    return when {
        attachment == null -> "Message"
        attachment.viewOnce -> "View once"
        attachment.mimeType.startsWith("image/") -> "Photo"
        attachment.mimeType.startsWith("video/") -> "Video"
        attachment.mimeType.startsWith("audio/") -> "Audio"
        else -> attachment.displayName.ifBlank { "File" }
    }
}

/** A glyph for the replied-to message's attachment, or null when it has none. */
internal fun replyPreviewIndicator(message: Message, attachment: MessageAttachmentEntity?): String? {
    if (attachment == null || message.status == MessageStatus.Burned) return null
    return when {
        attachment.viewOnce -> "①"
        attachment.mimeType.startsWith("image/") -> "📷"
        attachment.mimeType.startsWith("video/") -> "🎬"
        attachment.mimeType.startsWith("audio/") -> "🎤"
        else -> "📎"
    }
}

/**
 * Delivery state of an outgoing message. Without read receipts a read message shows as delivered,
 * so the setting hides read state from this side too.
 */
internal fun messageStatusLabel(message: Message, showReadReceipts: Boolean): String = when (message.status) {
    MessageStatus.Draft -> "Draft"
    MessageStatus.Queued -> "Queued"
    MessageStatus.Sent -> "✓"
    MessageStatus.Delivered -> "✓✓"
    MessageStatus.Read -> if (showReadReceipts) "✓✓ Read" else "✓✓"
    MessageStatus.Carried -> "Carried"
    MessageStatus.Burned -> "Burned"
    MessageStatus.Failed -> "Failed"
}
