/*
 * Draws each row of a chat message list: an optional day separator, then a card or bubble chosen
 * by the entry's kind. Every input comes through the constructor, either as a plain value or as a
 * Compose State holder, so reading .value inside invoke ties the row's recomposition to those
 * states. For message entries, data from several states (messages, attachments, reactions,
 * translations, preferences, selection) is matched by message id and passed to MessageBubble as
 * one flat set of arguments. User actions leave as remembered callback objects that write into the
 * shared MutableState holders or call the view models.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evterio.comm.core.settings.ChatPreferences
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.Message
import com.evterio.comm.domain.model.MessageStatus
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.feature.chat.voice.isVoiceMessageBody
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

// Renders one timeline entry: a date separator when the day changes, then the entry itself.
internal class ChatTimelineItemContent(
    private val items: List<ChatTimelineItem>,
    private val timeline: List<ChatTimelineItem>,
    private val channel: Channel?,
    private val resolvedChannelName: String,
    private val firstUnreadDividerMessageId: String?,
    private val searchHighlightedMessageId: String?,
    private val protectedAccess: State<Boolean>,
    private val privacyHidden: State<Boolean>,
    private val messages: State<List<Message>>,
    private val attachments: State<List<MessageAttachmentEntity>>,
    private val contact: State<InRangeContact?>,
    private val chatContacts: State<List<InRangeContact>>,
    private val reactionState: State<MessageReactionsRepository.ConversationReactionState>,
    private val highlightedMessageId: MutableState<String?>,
    private val chatDisplayMode: ChatDisplayMode,
    private val mirrorRuntimeEnabled: Boolean,
    private val secret: Boolean,
    private val translationVm: ChatTranslationViewModel,
    private val vm: ChatViewModel,
    private val selectedMessageIds: MutableState<Set<String>>,
    private val chatUiScope: CoroutineScope,
    private val messageListState: LazyListState,
    private val morsePlaintextVisible: MutableState<Boolean>,
    private val privacySettings: State<Settings>,
    private val chatPreferences: State<ChatPreferences>,
    private val translationState: State<ChatTranslationState>,
    private val replyTo: MutableState<Message?>,
    private val selectedMessageForActions: MutableState<Message?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    // Called with the lazy scope and an index into items. The same index is also used on timeline
    // to find the previous entry, so the separator decision depends on both lists sharing
    // positions.
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Converts the epoch-millisecond timestamp to a calendar day in the device's default time
        // zone. Entries at 23:59 and 00:01 local time fall on different days and get a separator
        // between them.
        val itemDate =
            Instant
                .ofEpochMilli(item.timestamp)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
        // At index 0, getOrNull gives null, so prevDate is null, the comparison below is true, and
        // the first row always starts with a separator.
        val prevItem = timeline.getOrNull(index = index - 1)
        val prevDate =
            prevItem?.let {
                Instant
                    .ofEpochMilli(it.timestamp)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate()
            }
        // Entries from the same day compare equal as LocalDate values, so only the first entry of
        // each day gets a separator.
        if (itemDate != prevDate) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) { DateSeparatorContent(date = item) }
            }
        }
        // Each entry kind has its own branch. SOS alerts and trip invitations render nothing when
        // their gate fails, which leaves only the possible separator.
        when (item) {
            is ChatTimelineItem.ContactSos -> {
                val sos = item.alert
                // The alert card needs protected access granted and privacy hiding off. A change
                // in either state recomposes this row.
                if (protectedAccess.value && !privacyHidden.value) {
                    ContactSosChatCard(alert = sos)
                }
            }
            is ChatTimelineItem.TripInvitation -> {
                val timelineChannel = channel
                // A null channel makes this comparison false, so an invite shows only once a
                // direct channel is known, and it uses the resolved channel name as the peer name.
                val isDirect = timelineChannel?.type == ChannelType.Direct
                if (isDirect && protectedAccess.value && !privacyHidden.value) {
                    RoamTripInviteCard(
                        invite = item.invite,
                        peerName = resolvedChannelName,
                    )
                }
            }
            is ChatTimelineItem.CallEvent -> {
                // Call events have no access or privacy gate and are always given a null
                // ownDeviceId.
                ChatCallEventBubble(
                    call = item.call,
                    ownDeviceId = null,
                )
            }
            is ChatTimelineItem.MessageItem -> {
                val msg = item.message
                // The unread marker goes above the message whose id matches, and only when that
                // message is incoming. Outgoing messages never get the divider, even if their id
                // matches.
                if (msg.id == firstUnreadDividerMessageId && !msg.outgoing) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        HorizontalDivider(modifier = Modifier.weight(1f))
                        Text(
                            text = "NEW MESSAGES",
                            modifier = Modifier.padding(horizontal = 8.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        HorizontalDivider(modifier = Modifier.weight(1f))
                    }
                }
                // A row is highlighted either by the jump target held in highlightedMessageId or
                // by the current search hit. Either one alone is enough.
                val isHighlighted =
                    highlightedMessageId.value == msg.id ||
                        searchHighlightedMessageId == msg.id
                val isMorseVisible = morsePlaintextVisible.value
                // Raw Morse shows only in Morse mode while the plaintext toggle is off. Mirror
                // rendering also needs the runtime flag, so Mirror mode with mirrorRuntimeEnabled
                // false renders normally.
                val morseShowRaw = chatDisplayMode == ChatDisplayMode.Morse && !isMorseVisible
                val mirrorEnabled = chatDisplayMode == ChatDisplayMode.Mirror && mirrorRuntimeEnabled
                // Morse mode: encode body to morse code for display (unless toggled to plaintext)
                val displayMsg =
                    if (morseShowRaw && !msg.body.isVoiceMessageBody()) {
                        msg.copy(body = MorseCodec.encode(msg.body))
                    } else {
                        msg
                    }
                val remoteMsgId = msg.remoteMessageId
                val replyToId = msg.replyToId
                // The quoted message is found by a linear scan of the loaded messages. If it is
                // not among them, replyMsg is null, and so are its attachment, its display copy
                // and its sender label.
                val replyMsg = replyToId?.let { toId -> messages.value.firstOrNull { it.id == toId } }
                // Only the first attachment whose messageId matches the quoted message is used.
                val replyAttach = replyMsg?.let { r -> attachments.value.firstOrNull { it.messageId == r.id } }
                val displayReplyMsg =
                    if (replyMsg != null && morseShowRaw && !replyMsg.body.isVoiceMessageBody()) {
                        replyMsg.copy(body = MorseCodec.encode(replyMsg.body))
                    } else {
                        replyMsg
                    }
                val replySenderLabel =
                    replyMsg?.let { r ->
                        messageSenderLabel(
                            message = r,
                            channel = channel,
                            contact = contact.value,
                            chatContacts = chatContacts.value,
                        )
                    }
                // Sender labels are resolved from the original message, not from the Morse-encoded
                // copy.
                val senderLabel =
                    messageSenderLabel(
                        message = msg,
                        channel = channel,
                        contact = contact.value,
                        chatContacts = chatContacts.value,
                    )
                val readReceipts = privacySettings.value.readReceipts
                // The first attachment whose messageId equals this message's id is passed to the
                // bubble; any further matches are ignored.
                val sosRawAttachment = attachments.value.firstOrNull { it.messageId == msg.id }
                // Reactions are keyed by the remote message id. A message without one gets an
                // empty list and a null own reaction.
                val reactions =
                    remoteMsgId?.let { reactionState.value.forMessage(messageId = it) } ?: emptyList()
                val myReaction = remoteMsgId?.let { reactionState.value.myReactionForMessage(messageId = it) }
                val isSelected = selectedMessageIds.value.contains(msg.id)
                val selectionMode = selectedMessageIds.value.isNotEmpty()
                val chatPrefs = chatPreferences.value
                val isPinned = chatPrefs.pinnedMessageIds.contains(msg.id)
                val hasRemoteId = !remoteMsgId.isNullOrBlank()
                // isNullOrBlank is stricter than the null checks used for the reaction lookups
                // above. A blank remote id still gets a lookup but cannot be reacted to. Burned
                // messages cannot be reacted to either.
                val canReact = hasRemoteId && msg.status != MessageStatus.Burned

                // Translation state for this message
                val transState = translationState.value
                val isTransEnabled = transState.enabled
                // Translations and in-flight markers are keyed by the local message id, unlike
                // reactions, which use the remote id.
                val ts = transState.translations[msg.id]
                val rawTranslatedText =
                    ts?.let {
                        // The translated text is Morse-encoded under the same mode condition as
                        // the body, but without the voice-body check.
                        if (morseShowRaw) MorseCodec.encode(it) else it
                    }
                val isTranslating = transState.translating.contains(msg.id)
                val targetLang = transState.targetLanguage
                val showOriginal = transState.showOriginal
                // Each callback object is remembered against the instances it captures. A new one
                // is built only when a key such as the view model or the message changes, so
                // MessageBubble gets the same callback instances across recompositions.
                val onTranslateMessage = remember(translationVm, msg) { TranslateMessage(translationVm, msg) }
                val onOpenMessageOptions = remember(vm, msg) { OpenMessageOptions(vm, msg) }
                val onToggleSelection = remember(selectedMessageIds, msg) { ToggleMessageSelection(msg, selectedMessageIds) }
                // Keyed only on the translation view model, so every message shares the same
                // dismiss action.
                val onDismissTranslation = remember(translationVm) { DismissTranslation(translationVm) }
                val onRetryTranslation = remember(vm, msg) { RetryTranslation(vm, msg) }
                // Rebuilt whenever any of its five captured inputs changes, including the quoted
                // message, the timeline and the list state.
                val onJumpToReply =
                    remember(
                        replyMsg,
                        timeline,
                        chatUiScope,
                        messageListState,
                        highlightedMessageId,
                    ) { JumpToReply(replyMsg, timeline, chatUiScope, messageListState, highlightedMessageId) }
                // Keyed on the selection holder and the message. The replyTo holder is captured
                // but is not one of the keys.
                val onReplySelection = remember(selectedMessageIds, msg) { StartReply(msg, selectedMessageIds, replyTo) }
                // Keyed only on msg, so it keeps the selectedMessageForActions holder from the
                // first composition for that message.
                val onMessageActions = remember(msg) { ShowMessageActions(msg, selectedMessageForActions) }
                // The highlight is a translucent secondary-colour fill behind the bubble, with the
                // same 12.dp rounding as the date separator. Rows that are not highlighted draw a
                // transparent background.
                Box(
                    modifier =
                        Modifier
                            .background(
                                color =
                                    if (isHighlighted) {
                                        MaterialTheme.colorScheme.secondary
                                            .copy(alpha = 0.3f)
                                    } else {
                                        Color.Transparent
                                    },
                                shape = RoundedCornerShape(12.dp),
                            ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The bubble receives the display copies of the message and its quote, which
                    // may be Morse-encoded, while every callback above holds the original msg.
                    MessageBubble(
                        message = displayMsg,
                        senderLabel = senderLabel,
                        attachment = sosRawAttachment,
                        replyTo = displayReplyMsg,
                        replySenderLabel = replySenderLabel,
                        replyAttachment = replyAttach,
                        secretChat = secret,
                        showReadReceipts = readReceipts,
                        isSelected = isSelected,
                        selectionMode = selectionMode,
                        isPinned = isPinned,
                        reactions = reactions,
                        myReaction = myReaction,
                        canReact = canReact,
                        isTranslationEnabled = isTransEnabled,
                        translatedText = rawTranslatedText,
                        isTranslating = isTranslating,
                        targetLanguage = targetLang,
                        showOriginal = showOriginal,
                        mirrorEnabled = mirrorEnabled,
                        onTranslateMessage = onTranslateMessage,
                        onOpenMessageOptions = onOpenMessageOptions,
                        onToggleSelection = onToggleSelection,
                        onDismissTranslation = onDismissTranslation,
                        onRetryTranslation = onRetryTranslation,
                        onJumpToReply = onJumpToReply,
                        onReplySelection = onReplySelection,
                        onMessageActions = onMessageActions,
                    )
                }
            }
        }
    }
}
