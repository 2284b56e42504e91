/*
 * Builds the body of the chat screen as a function object that a caller invokes with its content
 * padding. All the screen state it uses comes in through the constructor: State or MutableState
 * holders, several view models, and plain snapshot values. invoke stops early with a spinner or an
 * "unavailable" message, depending on the channel state. Otherwise it stacks, top to bottom:
 * status banners, the search bar, the multi-select action bar, pinned and shortcut strips, the
 * message list, reply and attachment previews, notices and the composer row. Buttons mostly write
 * to the shared holders or call view-model methods, and the next recomposition reads those holders
 * back.
 */
package com.evterio.comm.feature.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evterio.comm.core.security.PrivacyGestureSample
import com.evterio.comm.core.settings.ChatPreferences
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.Message
import com.evterio.comm.domain.model.PanicGesture
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.feature.chat.voice.VoiceMessageViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plain constructor values such as channel, timeline, pinnedMessages, chatSearchMatches and
 * chatDisplayMode are fixed for the life of an instance. State holders are read inside invoke, so
 * they can differ between recompositions. A changed timeline or match list only shows up through a
 * new instance.
 */
internal class ChatScreenPaddingContent(
    private val channelState: State<ChatChannelState>,
    private val channel: Channel?,
    private val chatDisplayMode: ChatDisplayMode,
    private val pinnedMessages: List<Message>,
    private val timeline: List<ChatTimelineItem>,
    private val chatUiScope: CoroutineScope,
    private val messageListState: LazyListState,
    private val invitationShortcutClosed: MutableState<Boolean>,
    private val roamInvites: State<List<RoamTripInvite>>,
    private val attachmentViewOnce: MutableState<Boolean>,
    private val selectedPhotos: MutableState<List<PendingAttachmentUi>>,
    private val translationVm: ChatTranslationViewModel,
    private val text: MutableState<String>,
    private val locationShareVm: ChatLocationShareViewModel,
    private val translationState: State<ChatTranslationState>,
    private val mirrorRuntimeEnabled: Boolean,
    private val morsePlaintextVisible: MutableState<Boolean>,
    private val chatSearchOpen: MutableState<Boolean>,
    private val chatSearchMatches: List<Int>,
    private val chatSearchQuery: MutableState<String>,
    private val chatSearchPosition: MutableState<Int>,
    private val selectedMessageIds: MutableState<Set<String>>,
    private val messages: State<List<Message>>,
    private val context: Context,
    private val vm: ChatViewModel,
    private val forwardSelectionDialog: MutableState<Boolean>,
    private val forwardTargets: State<List<Channel>>,
    private val chatPreferences: State<ChatPreferences>,
    private val deleteSelectionDialog: MutableState<Boolean>,
    private val protectedAccess: State<Boolean>,
    private val privacyHidden: State<Boolean>,
    private val contactSosAlerts: State<List<ContactSosChatAlert>>,
    private val sosShortcutClosed: MutableState<Boolean>,
    private val initialUnreadBoundary: State<InitialUnreadBoundary?>,
    private val chatDisplayModeName: MutableState<String>,
    private val requestPanicState: (Boolean) -> Unit,
    private val resolvedChannelName: String,
    private val attachments: State<List<MessageAttachmentEntity>>,
    private val contact: State<InRangeContact?>,
    private val chatContacts: State<List<InRangeContact>>,
    private val reactionState: State<MessageReactionsRepository.ConversationReactionState>,
    private val highlightedMessageId: MutableState<String?>,
    private val searchHighlightedMessageId: String?,
    private val secret: Boolean,
    private val privacySettings: State<Settings>,
    private val chatWallpaperPath: MutableState<String?>,
    private val replyTo: MutableState<Message?>,
    private val selectedMessageForActions: MutableState<Message?>,
    private val showJumpToBottom: State<Boolean>,
    private val selectedAttachment: MutableState<PendingAttachmentUi?>,
    private val attachmentSend: State<AttachmentSendState>,
    private val attachmentError: MutableState<String?>,
    private val messageActionNotice: State<Pair<String, Boolean>?>,
    private val sendNotice: MutableState<Pair<String, Boolean>?>,
    private val translationSettingsOpen: MutableState<Boolean>,
    private val burnOnLeave: MutableState<Boolean>,
    private val composerFocusRequester: FocusRequester,
    private val photoLimit: Int,
    private val pendingPhotoBatch: MutableState<PendingPhotoBatchSubmissionUi?>,
    private val timer: MutableState<DestructTimer>,
    private val pendingAttachmentSubmission: MutableState<PendingAttachmentSubmissionUi?>,
    private val pendingSendText: MutableState<String?>,
    private val attachmentSheet: MutableState<Boolean>,
    private val composerFocused: MutableState<Boolean>,
    private val sendState: State<ChatSendState>,
    private val voiceVm: VoiceMessageViewModel,
) : @Composable (PaddingValues) -> Unit {
    // Runs as the content lambda and receives the surrounding padding. Each top-level branch
    // applies that padding itself, so the spinner, the unavailable message and the full layout all
    // avoid the caller's bars.
    @Composable
    override fun invoke(padding: PaddingValues) {
    // The channel state is read once so that both checks see the same value. Loading and
    // Unavailable each return early, so nothing below, including the composer, is emitted until
    // the state is something else.
    val channelStateValue = channelState.value
    if (channelStateValue == ChatChannelState.Loading) {
        Box(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
        return
    }
    if (channelStateValue == ChatChannelState.Unavailable) {
        Box(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // This calls the package's own Text overload with positional text and style, not
                // the Material Text imported above.
                com.evterio.comm.feature.chat.Text("Channel unavailable", MaterialTheme.typography.headlineSmall)
                Text(
                    "It may have been removed or the link is invalid.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        return
    }
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize(),
    ) {
        // The safe call makes a null channel count as pending too. The note shows whenever there
        // is no remoteConversationId to send to.
        if (channel?.remoteConversationId == null) {
            Text(
                "Pending group creation · messages stay queued",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // This local shadows the constructor property for the rest of invoke. Later plain reads,
        // such as the outgoing-strip check, use this snapshot. Places that need the State holder
        // itself must name this@ChatScreenPaddingContent explicitly.
        val translationState = translationState.value
        if (translationState.enabled) {
            val error = translationState.error
            if (error != null) {
                Text(
                    error,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Plain mode gets no banner. Modes not listed in the when fall to else and leave the
        // Surface with no text.
        if (chatDisplayMode != ChatDisplayMode.Plain) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.72f),
            ) {
                when (chatDisplayMode) {
                    ChatDisplayMode.NumericSequence -> Text(stringResource(com.evterio.comm.R.string.chat_numeric_mode_banner))
                    ChatDisplayMode.Morse -> Text(stringResource(com.evterio.comm.R.string.chat_morse_mode_banner))
                    ChatDisplayMode.Hex -> Text(stringResource(com.evterio.comm.R.string.chat_hex_mode_banner))
                    ChatDisplayMode.Binary -> Text(stringResource(com.evterio.comm.R.string.chat_binary_mode_banner))
                    // Mirror shows its own banner only when mirrorRuntimeEnabled is set. Otherwise
                    // the generic "unavailable" template is formatted with the mirror label as its
                    // argument.
                    ChatDisplayMode.Mirror -> Text(
                        if (mirrorRuntimeEnabled) {
                            stringResource(com.evterio.comm.R.string.chat_mirror_mode_banner)
                        } else {
                            stringResource(com.evterio.comm.R.string.chat_mode_unavailable)
                                .format(stringResource(com.evterio.comm.R.string.chat_mirror_mode_label))
                        },
                    )
                    else -> Unit
                }
            }
        }
        // The search row exists only while the open flag is set. The match list it counts through
        // comes from the constructor, not from this row.
        if (chatSearchOpen.value) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Typing only writes the query holder. The matches reflect the new query only
                // after the caller recomputes them and builds a new instance.
                OutlinedTextField(
                    value = chatSearchQuery.value,
                    onValueChange = {
                        chatSearchQuery.value = it
                    },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = { Text(stringResource(com.evterio.comm.R.string.chat_search_placeholder)) },
                    leadingIcon = { Text(stringResource(com.evterio.comm.R.string.chat_search_prefix)) },
                )
                // A blank query shows no label, and a non-blank query with no matches shows "0 /
                // 0". Otherwise the stored position is clamped before display. With 5 matches, a
                // position of 7 becomes 4 and reads "5 / 5", while a negative position reads "1 /
                // 5".
                val matchLabel = when {
                    chatSearchQuery.value.isBlank() -> ""
                    chatSearchMatches.isEmpty() -> "0 / 0"
                    else -> {
                        val boundedIndex = chatSearchPosition.value.coerceIn(0, chatSearchMatches.lastIndex)
                        (boundedIndex + 1).toString() + " / " + chatSearchMatches.size
                    }
                }
                // The label uses the secondary color only when a real query found nothing, and the
                // primary color in every other case, including the empty label.
                com.evterio.comm.feature.chat.Text(
                    matchLabel,
                    if (chatSearchMatches.isEmpty() && chatSearchQuery.value.isNotBlank()) {
                        MaterialTheme.colorScheme.secondary
                    } else {
                        MaterialTheme.colorScheme.primary
                    },
                    MaterialTheme.typography.labelMedium,
                )
                // Both arrow buttons are disabled when there are no matches, so lastIndex is never
                // -1 inside these handlers. Previous wraps: with 3 matches, the position goes 0 →
                // 2 → 1 → 0. Any negative stored value also jumps to the last match.
                TextButton(
                    enabled = chatSearchMatches.isNotEmpty(),
                    onClick = {
                        chatSearchPosition.value = if (chatSearchPosition.value <= 0) {
                            chatSearchMatches.lastIndex
                        } else {
                            chatSearchPosition.value - 1
                        }
                    },
                    content = { Text(stringResource(com.evterio.comm.R.string.chat_previous_match)) },
                )
                // Next wraps to 0 at lastIndex or beyond. A position left over from a longer match
                // list therefore restarts at the first match instead of running past the end.
                TextButton(
                    enabled = chatSearchMatches.isNotEmpty(),
                    onClick = {
                        chatSearchPosition.value = if (chatSearchPosition.value >= chatSearchMatches.lastIndex) {
                            0
                        } else {
                            chatSearchPosition.value + 1
                        }
                    },
                    content = { Text(stringResource(com.evterio.comm.R.string.chat_next_match)) },
                )
                // Closing also resets the query and position, so reopening starts with an empty
                // field at match 0.
                TextButton(
                    onClick = {
                        chatSearchOpen.value = false
                        chatSearchQuery.value = ""
                        chatSearchPosition.value = 0
                    },
                    content = { Text(stringResource(com.evterio.comm.R.string.chat_close_search)) },
                )
            }
        }
        // The bar shows while any id is selected. selectedMessages keeps only ids still present in
        // messages and sorts them oldest first, so ids of messages no longer loaded are silently
        // skipped by Copy, Share and Delete.
        if (selectedMessageIds.value.isNotEmpty()) {
            val selectedMessages = messages.value
                .filter { it.id in selectedMessageIds.value }
                .sortedBy { it.timestamp }
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 3.dp),
                shape = RoundedCornerShape(10.dp),
                tonalElevation = 2.dp,
            ) {
                Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(
                            com.evterio.comm.R.string.chat_text_selectedmessageids_size,
                        ),
                        modifier = Modifier.weight(1f),
                    )
                    // Done only clears the selection and performs no action on the messages.
                    TextButton(onClick = { selectedMessageIds.value = emptySet() }) {
                        Text(stringResource(com.evterio.comm.R.string.chat_done))
                    }
                    // Each copied entry is "[time] Name: text", with the "you" label for an
                    // outgoing message. Entries are separated by a blank line, and the selection
                    // is cleared afterwards.
                    TextButton(onClick = {
                        val text = selectedMessages.joinToString("\n\n") {
                            "[${UiFormat.timestamp(it.timestamp)}] ${(if (it.outgoing) null else messageSenderLabel(it, channel, contact.value, chatContacts.value)) ?: context.getString(com.evterio.comm.R.string.chat_sender_you)}: ${it.body}"
                        }
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(com.evterio.comm.R.string.chat_text_selected_messages), text))
                        selectedMessageIds.value = emptySet()
                    }) { Text(stringResource(com.evterio.comm.R.string.chat_copy)) }
                    // The timestamp-sorted list goes to the view model, and then the selection is
                    // cleared without waiting on the share.
                    TextButton(onClick = {
                        vm.shareMessagesBatch(selectedMessages)
                        selectedMessageIds.value = emptySet()
                    }) { Text(stringResource(com.evterio.comm.R.string.chat_share)) }
                    // Unlike Copy and Share, Forward leaves the selection in place and only raises
                    // the dialog flag.
                    TextButton(onClick = {
                        forwardSelectionDialog.value = true
                    }) { Text(stringResource(com.evterio.comm.R.string.chat_forward)) }
                    // The user's preference picks the path. Immediate delete passes the ids as a
                    // set and clears the selection. Otherwise only the confirmation dialog flag is
                    // raised, and the selection is kept for it.
                    TextButton(
                        onClick = {
                            if (chatPreferences.value.deleteWithoutConfirmation) {
                                vm.deleteForMe(selectedMessages.map { it.id }.toSet())
                                selectedMessageIds.value = emptySet()
                            } else {
                                deleteSelectionDialog.value = true
                            }
                        },
                        content = { Text(stringResource(com.evterio.comm.R.string.chat_delete)) },
                    )
                }
            }
        }
        // Only the last pinned message in the list is shown. Tapping it looks up its position in
        // the current timeline and jumps there without animation. A negative index, meaning the
        // message is not in the loaded timeline, does nothing.
        if (pinnedMessages.isNotEmpty()) {
            val latest = pinnedMessages.last()
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 3.dp)
                    .clickable {
                        val index = indexOfMessage(timeline, latest.id)
                        if (index >= 0) chatUiScope.launch { messageListState.scrollToItem(index) }
                    },
                shape = RoundedCornerShape(8.dp),
                color = com.evterio.comm.core.design.Panel,
            ) {
                Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                    // Outgoing messages are labelled with the "you" string. For incoming ones, if
                    // messageSenderLabel returns null, the label also falls back to "you".
                    Text(
                        "Pinned · ${(if (latest.outgoing) null else messageSenderLabel(latest, channel, contact.value, chatContacts.value)) ?: stringResource(com.evterio.comm.R.string.chat_sender_you)}",
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                    )
                    // A message with a blank body, such as a media-only message, shows the
                    // attached-media label on a single ellipsized line.
                    Text(
                        latest.body.ifBlank { stringResource(com.evterio.comm.R.string.chat_attached_media) },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // A Roam trip invite for this direct chat, surfaced as a shortcut.
        if (channel?.type == ChannelType.Direct &&
            protectedAccess.value &&
            !privacyHidden.value &&
            roamInvites.value.isNotEmpty() &&
            !invitationShortcutClosed.value
        ) {
            // Only the first invite is shown. Closing sets one flag that hides the shortcut for
            // every invite until the holder is reset. The second callback animates the list to
            // item 0.
            val roamInvite = roamInvites.value.first()
            RoamTripInviteShortcut(
                roamInvite,
                { invitationShortcutClosed.value = true },
                { chatUiScope.launch { messageListState.animateScrollToItem(0) } },
            )
        }
        // The SOS strip is gated like the invite shortcut: protected access, not privacy-hidden,
        // at least one alert, and not closed. Tapping it animates to item 0, and Close only sets
        // its own closed flag.
        if (protectedAccess.value && !privacyHidden.value && contactSosAlerts.value.isNotEmpty() && !sosShortcutClosed.value) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = {
                        chatUiScope.launch { messageListState.animateScrollToItem(0) }
                    },
                    content = {
                        Text(stringResource(com.evterio.comm.R.string.chat_text_contactsosalerts_last_message_previewjointo))
                    },
                )
                TextButton(
                    onClick = { sosShortcutClosed.value = true },
                    content = { Text(stringResource(com.evterio.comm.R.string.chat_close)) },
                )
            }
        }
        // The boundary is read once. remember recomputes the divider id only when the boundary or
        // the timeline instance changes, not on every recomposition.
        val initialUnreadBoundary = initialUnreadBoundary.value
        val boundaryMessageId = remember(initialUnreadBoundary, timeline) {
            // Only message rows contribute ids. Other timeline item types are skipped by the safe
            // cast.
            val timelineMessageIds = timeline
                .mapNotNull { (it as? ChatTimelineItem.MessageItem)?.message?.id }
                .toSet()
            // A missing boundary passes an empty id list. The resulting id, possibly null, is
            // handed to every row as firstUnreadDividerMessageId.
            UnreadBoundaryResolver.firstSurviving(initialUnreadBoundary?.messageIds ?: emptyList(), timelineMessageIds)
        }

        // weight(1f) gives the list area whatever height is left after the header strips above and
        // the previews and composer below.
        Box(
            modifier = Modifier
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // A non-blank wallpaper path fills the box behind the list. Otherwise a centered 220
            // dp logo is drawn at 3.5% alpha as a faint backdrop.
            val wallpaperPathValue = chatWallpaperPath.value
            if (!wallpaperPathValue.isNullOrBlank()) {
                ChatWallpaperLayer(wallpaperPathValue, Modifier.matchParentSize())
            } else {
                androidx.compose.foundation.Image(
                    painter = androidx.compose.ui.res.painterResource(com.evterio.comm.R.drawable.anonincog_comms_icon),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.Center).size(220.dp).alpha(0.035f),
                )
            }
            // The pointerInput blocks restart when the channel id, the display mode name or the
            // mirror flag changes. The mode is tracked through chatDisplayModeName, not through
            // chatDisplayMode.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp)
                    .pointerInput(vm.channelId, chatDisplayModeName.value, mirrorRuntimeEnabled) {
                        // The tap-reveal handler installs only in NumericSequence mode with the
                        // mirror runtime enabled. In any other case the block returns and taps are
                        // not consumed here.
                        if (chatDisplayMode != ChatDisplayMode.NumericSequence || !mirrorRuntimeEnabled) return@pointerInput
                        // coroutineScope makes the 30-second timeout a child of the gesture
                        // coroutine. When the pointerInput key changes and the block restarts, a
                        // pending hide is cancelled with it.
                        coroutineScope {
                            var count = 0
                            var lastTap = 0L
                            var timeout: Job? = null
                            detectTapGestures {
                                val now = System.currentTimeMillis()
                                timeout?.cancel()
                                // Each tap within 700 ms of the previous one extends the run.
                                // Otherwise the run restarts at 1. Taps at 0, 500 and 1100 ms give
                                // gaps of 500 and 600, so counts 1, 2, 3 reveal the text. A gap of
                                // 800 ms resets the count to 1. The first tap always counts as 1
                                // because lastTap starts at 0.
                                count = if (now - lastTap <= 700L) count + 1 else 1
                                lastTap = now
                                // A third tap reveals the plaintext, resets the run and schedules
                                // a hide after 30 seconds. Any later tap cancels that timer at the
                                // top of the handler, and since it counts as 1, it hides the text
                                // immediately.
                                if (count >= 3) {
                                    morsePlaintextVisible.value = true
                                    count = 0
                                    timeout = launch {
                                        delay(30_000L)
                                        morsePlaintextVisible.value = false
                                    }
                                } else {
                                    // Any tap that does not complete a run of three hides the
                                    // plaintext at once.
                                    morsePlaintextVisible.value = false
                                }
                            }
                        }
                    }
                    .pointerInput(vm.channelId, chatDisplayModeName.value) {
                        // In Morse mode every tap on the list hides the plaintext, whatever
                        // revealed it.
                        if (chatDisplayMode == ChatDisplayMode.Morse) {
                            detectTapGestures { morsePlaintextVisible.value = false }
                        }
                    }
                    .messageAreaTripleTapDetector(
                        privacySettings.value.panicHide,
                        false,
                        setOf(privacySettings.value.panicActivationGesture),
                        setOf(privacySettings.value.panicDeactivationGesture),
                        requestPanicState,
                    )
                    .customPrivacyGestureDetector(
                        privacySettings.value.panicHide &&
                            privacySettings.value.panicActivationGesture == PanicGesture.Custom,
                        { sample: PrivacyGestureSample -> vm.customGestureMatches(sample, false) },
                        { requestPanicState(true) },
                    )
                    // The two-finger swipes hide with the same detector the cover reveals with.
                    .decoyRevealGestureDetector(
                        privacySettings.value.panicHide &&
                            privacySettings.value.panicActivationGesture in setOf(PanicGesture.TwoFingerSwipeUp, PanicGesture.TwoFingerSwipeDown),
                        privacySettings.value.panicActivationGesture,
                        { false },
                    ) { requestPanicState(true) },
                state = messageListState,
                contentPadding = PaddingValues(top = 4.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Rows are keyed by stableKey, so item state and scroll position follow the same
                // entry when the timeline shifts. Each row is built by ChatTimelineItemContent and
                // invoked with the LazyItemScope and index. The State holder for translation is
                // passed through this@ because the local snapshot shadows it.
                items(
                    count = timeline.size,
                    key = { index -> timeline[index].stableKey },
                ) { index ->
                    ChatTimelineItemContent(
                        items = timeline,
                        timeline = timeline,
                        channel = channel,
                        resolvedChannelName = resolvedChannelName,
                        firstUnreadDividerMessageId = boundaryMessageId,
                        searchHighlightedMessageId = searchHighlightedMessageId,
                        protectedAccess = protectedAccess,
                        privacyHidden = privacyHidden,
                        messages = messages,
                        attachments = attachments,
                        contact = contact,
                        chatContacts = chatContacts,
                        reactionState = reactionState,
                        highlightedMessageId = highlightedMessageId,
                        chatDisplayMode = chatDisplayMode,
                        mirrorRuntimeEnabled = mirrorRuntimeEnabled,
                        secret = secret,
                        translationVm = translationVm,
                        vm = vm,
                        selectedMessageIds = selectedMessageIds,
                        chatUiScope = chatUiScope,
                        messageListState = messageListState,
                        morsePlaintextVisible = morsePlaintextVisible,
                        privacySettings = privacySettings,
                        chatPreferences = chatPreferences,
                        translationState = this@ChatScreenPaddingContent.translationState,
                        replyTo = replyTo,
                        selectedMessageForActions = selectedMessageForActions,
                    ).invoke(this, index)
                }
                if (channel?.type == ChannelType.Direct && protectedAccess.value) {
                    privacyHidden.value
                }
            }
            // While a scroll is in progress, the timestamp of the first visible item floats at the
            // top. getOrNull guards against a visible index beyond the timeline this instance
            // holds, in which case no badge is drawn.
            if (messageListState.isScrollInProgress && timeline.isNotEmpty()) {
                (timeline.getOrNull(messageListState.firstVisibleItemIndex)?.timestamp)?.let { timestamp ->
                    Surface(
                        modifier = Modifier.align(Alignment.TopCenter).padding(top = 5.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Text(
                            UiFormat.timestamp(timestamp),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // The button scrolls straight to the last timeline index. The emptiness guard prevents
            // scrolling to index -1 on an empty chat.
            if (showJumpToBottom.value) {
                FilledTonalIconButton(
                    onClick = {
                        if (timeline.isNotEmpty()) {
                            chatUiScope.launch {
                                messageListState.scrollToItem(timeline.size - 1)
                            }
                        }
                    },
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp).size(44.dp),
                    content = { Icon(imageVector = Icons.Outlined.KeyboardArrowDown, contentDescription = "Jump to bottom") },
                )
            }
        }
        // The reply preview uses the first attachment whose messageId matches the replied message,
        // or null if there is none. The sender label here is passed as returned, with no "you"
        // fallback. The close action only clears replyTo.
        val replyMessage = replyTo.value
        if (replyMessage != null) {
            val attachment = attachments.value.firstOrNull { it.messageId == replyMessage.id }
            val replyName = messageSenderLabel(
                replyMessage,
                channel,
                contact.value,
                chatContacts.value,
            )
            ComposerReplyPreview(
                replyName,
                replyPreviewText(replyMessage, attachment),
                replyPreviewIndicator(replyMessage, attachment),
                { replyTo.value = null },
            )
        }
        // The single-attachment preview binds the view-once toggle to the shared holder. The
        // dismiss callback runs the guarded clear below.
        selectedAttachment.value?.let { attachment ->
            AttachmentPreview(
                attachment,
                attachmentViewOnce.value,
                { attachmentViewOnce.value = it },
                {
                    // Keep the preview while the attachment is still being prepared.
                    if (attachmentSend.value !is AttachmentSendState.Preparing) {
                        // View-once and the error are cleared together with the selection, so the
                        // next attachment starts unflagged and without a stale error.
                        selectedAttachment.value = null
                        attachmentViewOnce.value = false
                        attachmentError.value = null
                    }
                },
            )
        }
        // Batch preview of the queued photos; removing one drops it from the queue.
        if (selectedPhotos.value.isNotEmpty()) {
            // The Preparing flag is passed to the batch preview as a boolean. Toggling view-once
            // writes the same holder the single-attachment preview uses.
            PhotoBatchPreview(
                selectedPhotos.value,
                attachmentViewOnce.value,
                attachmentSend.value is AttachmentSendState.Preparing,
                { attachmentViewOnce.value = it },
                { target ->
                    selectedPhotos.value = selectedPhotos.value.filter { it.uri != target.uri }
                    attachmentError.value = null
                },
            )
        }
        // The notice shows in red for errors and amber otherwise. Its LaunchedEffect is keyed by
        // the text: after 3 seconds the view model is asked to consume it. A different text
        // restarts the timer. If the notice becomes null first, the effect leaves composition and
        // is cancelled.
        messageActionNotice.value?.let { (notice, isError) ->
            Text(
                notice,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = if (isError) com.evterio.comm.core.design.Danger else com.evterio.comm.core.design.Amber,
                style = MaterialTheme.typography.labelMedium,
            )
            LaunchedEffect(notice) {
                delay(3_000)
                vm.consumeMessageActionNotice()
            }
        }
        // Unlike the action notice, the send notice has no timer here. It stays until something
        // else sets the holder to null.
        sendNotice.value?.let { (notice, isError) ->
            Text(
                notice,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The attachment error stays until cleared by a dismissal, a removal from the batch, or
        // the send row.
        attachmentError.value?.let { error ->
            Text(
                error,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // This check reads the local snapshot. The strip's translate action works on the current
        // draft and is enabled only when the draft is not blank. The settings action only raises a
        // flag.
        if (translationState.enabled && translationState.outgoingEnabled) {
            ChatOutgoingTranslationStrip(
                state = translationState,
                enabled = text.value.isNotBlank(),
                onTranslate = { translationVm.translateDraft(text.value) },
                onSettings = { translationSettingsOpen.value = true },
            )
        }
        // The live-location bar is always emitted just above the composer and takes only its view
        // model.
        ChatLiveLocationBar(locationShareVm)
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 5.dp),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            tonalElevation = 0.dp,
        ) {
            // The send row gets the same mutable holders that the previews, notices and reply bar
            // above read. Text, attachment, reply and notice changes it makes show up in this
            // layout on the next recomposition.
            ChatScreenSendRow(
                channel = channel,
                burnOnLeave = burnOnLeave,
                composerFocusRequester = composerFocusRequester,
                text = text,
                vm = vm,
                selectedPhotos = selectedPhotos,
                photoLimit = photoLimit,
                pendingPhotoBatch = pendingPhotoBatch,
                timer = timer,
                attachmentViewOnce = attachmentViewOnce,
                pendingAttachmentSubmission = pendingAttachmentSubmission,
                pendingSendText = pendingSendText,
                context = context,
                translationVm = translationVm,
                translationState = this@ChatScreenPaddingContent.translationState,
                attachmentSheet = attachmentSheet,
                composerFocused = composerFocused,
                attachmentSend = attachmentSend,
                selectedAttachment = selectedAttachment,
                sendState = sendState,
                attachmentError = attachmentError,
                replyTo = replyTo,
                sendNotice = sendNotice,
                voiceVm = voiceVm,
            )
        }
    }
    }
}
