/*
 * Assembles the chat screen. It turns the view models' StateFlows into Compose state and keeps its
 * own composer, list, search and dialog state as MutableState holders. Those holders go down to
 * ChatScreenTopAppBar and ChatScreenPaddingContent, which change them in place. Keyed
 * LaunchedEffects respond by calling helpers for sending, scrolling, translation and tool routing,
 * while DisposableEffects manage screenshot protection and burning. After the Scaffold, each sheet
 * or dialog is drawn only while its flag or nullable selection is set, and each launch to another
 * app is wrapped by vm.beginExternalActivity and completeExternalActivity.
 */
package com.evterio.comm.feature.chat

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.security.ScreenshotProtectionController
import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.model.Message
import com.evterio.comm.domain.model.MessageStatus
import com.evterio.comm.feature.chat.voice.VoiceMessageViewModel

/**
 * The conversation itself, once ChatScreenWithCalls has passed the lock gate: ChatScreenTopAppBar
 * over ChatScreenPaddingContent, with the screen's state held here and the sheets and dialogs the
 * two open. openTool names a chat tool to open once the chat has loaded (the "openTool" route
 * argument). Leaving the screen burns the chat's read burn-on-leave messages.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    nav: NavController,
    openTool: String? = null,
    vm: ChatViewModel = hiltViewModel(),
    translationVm: ChatTranslationViewModel = hiltViewModel(),
    locationShareVm: ChatLocationShareViewModel = hiltViewModel(),
    voiceVm: VoiceMessageViewModel = hiltViewModel(),
) {
    // Also used to load and save the per-chat draft and wallpaper, and to read picked attachments.
    val context = LocalContext.current
    // The host must be a FragmentActivity, as for the lock gate.
    val activity = context as FragmentActivity
    // Most holders below are remembered with channelId as key, so a different id from the view
    // model gives fresh composer, selection and search state instead of carrying the old chat's
    // values over.
    val channelId = vm.channelId
    // Tied to this composition and cancelled when ChatScreen leaves it; the top bar and the
    // padding content launch their list scrolls in it.
    val chatUiScope = rememberCoroutineScope()
    // One list state is shared by the message list, the top bar and the scroll effects below, so a
    // scroll started in any of them moves the same list.
    val messageListState = rememberLazyListState()
    val keyboard = LocalSoftwareKeyboardController.current
    // The bottom inset is in pixels and is above zero only while the keyboard takes space. Reading
    // it here recomposes the screen when the keyboard opens or closes, which restarts the effects
    // keyed on imeVisible.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0

    // collectAsState without an initial value reads each StateFlow's current value, so the first
    // frame already has data. The State objects, not the flows, are what the child composables
    // receive.
    val channelState = vm.channelState.collectAsState()
    val messages = vm.messages.collectAsState()
    val attachments = vm.attachments.collectAsState()
    val contact = vm.contact.collectAsState()
    val chatContacts = vm.contacts.collectAsState()
    val chatPreferences = vm.chatPreferences.collectAsState()
    val lockedState = vm.protectedAccess.collectAsState()
    val privacyHidden = vm.privacyHidden.collectAsState()
    val privacySettings = vm.privacySettings.collectAsState()
    val roamInvites = vm.roamInvites.collectAsState()
    val contactSosAlerts = vm.contactSosAlerts.collectAsState()
    val callEvents = vm.callEvents.collectAsState()
    val initialUnreadBoundary = vm.initialUnreadBoundary.collectAsState()
    val reactionState = vm.reactionState.collectAsState()
    val forwardTargets = vm.forwardTargets.collectAsState()
    val messageActionNotice = vm.messageActionNotice.collectAsState()
    val sendState = vm.sendState.collectAsState()
    val attachmentSend = vm.attachmentSend.collectAsState()
    val attachmentOpen = vm.attachmentOpen.collectAsState()
    val clearChatBusy = vm.clearChatBusy.collectAsState()
    val callTarget = vm.callTarget.collectAsState()
    val shareText = vm.shareText.collectAsState()
    // Translation state comes from the separate ChatTranslationViewModel and follows the chat only
    // after the bind effect below has run for channelId.
    val translationState = translationVm.state.collectAsState()
    val languages = translationVm.availableLanguages.collectAsState()
    // The view model's protectedAccess is true while the chat is locked; the chat parts read this
    // as "access granted".
    val protectedAccess = remember { derivedStateOf { !lockedState.value } }

    // Null while the channel state is anything other than Available, which sends the name below to
    // its fallbacks.
    val channel = (channelState.value as? ChatChannelState.Available)?.channel
    // A direct chat with a known contact shows ContactIdentity.primary of that contact; without
    // one it shows the short form of remoteContactId, using an empty string when that id is null.
    // A null channel or a group with a blank name falls through to "Chat".
    val resolvedChannelName = if (channel?.type == ChannelType.Direct) {
        contact.value?.let(ContactIdentity::primary) ?: ContactIdentity.shortId(channel.remoteContactId.orEmpty())
    } else {
        channel?.name?.takeIf(String::isNotBlank) ?: "Chat"
    }
    // A secret chat counts as secret here only while the blurSecretChats privacy setting is on;
    // with that setting off the flag is false.
    val secret = channel?.secret == true && privacySettings.value.blurSecretChats

    // Composer state, kept per chat so a draft never moves to another conversation.
    val text = rememberSaveable(channelId) { mutableStateOf(ChatDraftStore.load(context, channelId)) }
    // Held next to the draft and passed to both the draft-saving effect and the send-state effect,
    // so those two can tell a send in progress apart from ordinary typing.
    val pendingSendText = remember(channelId) { mutableStateOf<String?>(null) }
    val replyTo = remember(channelId) { mutableStateOf<Message?>(null) }
    // Starts at Off for each chat; the effect keyed on the chat's default timer sets it from
    // chatPreferences after the first composition.
    val timer = remember(channelId) { mutableStateOf(DestructTimer.Off) }
    val burnOnLeave = remember(channelId) { mutableStateOf(false) }
    val selectedAttachment = remember(channelId) { mutableStateOf<PendingAttachmentUi?>(null) }
    val selectedPhotos = remember(channelId) { mutableStateOf<List<PendingAttachmentUi>>(emptyList()) }
    val attachmentViewOnce = remember(channelId) { mutableStateOf(false) }
    val pendingAttachmentSubmission = remember(channelId) { mutableStateOf<PendingAttachmentSubmissionUi?>(null) }
    val pendingPhotoBatch = remember(channelId) { mutableStateOf<PendingPhotoBatchSubmissionUi?>(null) }
    val attachmentError = remember(channelId) { mutableStateOf<String?>(null) }
    val sendNotice = remember(channelId) { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Remembered without a key, so the composer keeps the same FocusRequester when the channel
    // changes.
    val composerFocusRequester = remember { FocusRequester() }
    val composerFocused = remember { mutableStateOf(false) }

    // List and selection state.
    val selectedMessageIds = remember(channelId) { mutableStateOf<Set<String>>(emptySet()) }
    // While non-null, the per-message action dialog at the end of ChatScreen is shown for this
    // message.
    val selectedMessageForActions = remember(channelId) { mutableStateOf<Message?>(null) }
    // While non-null, the edit dialog is shown; editedText holds the field's text and is seeded
    // from the message body when Edit is chosen.
    val editingMessage = remember(channelId) { mutableStateOf<Message?>(null) }
    val editedText = remember(channelId) { mutableStateOf("") }
    val highlightedMessageId = remember(channelId) { mutableStateOf<String?>(null) }
    val invitationShortcutClosed = remember(channelId) { mutableStateOf(false) }
    val sosShortcutClosed = remember(channelId) { mutableStateOf(false) }
    val morsePlaintextVisible = remember(channelId) { mutableStateOf(false) }
    // Stored as the enum name, a plain String, so the mode survives saved-state restoration.
    // ChatDisplayMode.fromName turns it back into a mode wherever it is read.
    val chatDisplayModeName = rememberSaveable(channelId) { mutableStateOf(ChatDisplayMode.Plain.name) }
    // Read from ChatWallpaperStore once per chat; afterwards only a successful wallpaper pick
    // changes it.
    val chatWallpaperPath = remember(channelId) { mutableStateOf(ChatWallpaperStore.path(context, channelId)) }
    val chatSearchOpen = remember(channelId) { mutableStateOf(false) }
    val chatSearchQuery = remember(channelId) { mutableStateOf("") }
    // Index into chatSearchMatches, not into the timeline; the effect keyed on the query sets it
    // back to 0 whenever the query text changes.
    val chatSearchPosition = remember(channelId) { mutableStateOf(0) }
    // Saved, so the one-time jump to a notification target and the first scroll to the bottom are
    // not repeated after recreation. initialOpenPositionResolved is plain remember and starts
    // false again.
    val notificationTargetHandled = rememberSaveable(channelId) { mutableStateOf(false) }
    val initialBottomHandled = rememberSaveable(channelId) { mutableStateOf(false) }
    val initialOpenPositionResolved = remember(channelId) { mutableStateOf(false) }
    // Assumes the list is at its newest entry until the keyboard effects record otherwise.
    val wasAtNewestBeforeIme = remember(channelId) { mutableStateOf(true) }
    val restoreNewestAfterIme = remember(channelId) { mutableStateOf(false) }
    // Filled by runAttachmentOpenEffect and read when the attachment viewer returns, so cleanup of
    // a view-once file waits until the viewer has closed.
    val pendingViewOnceCleanupId = remember(channelId) { mutableStateOf<String?>(null) }

    // Sheets, dialogs and the tools that openRequestedTool can open.
    val headerMenu = remember { mutableStateOf(false) }
    val attachmentSheet = remember { mutableStateOf(false) }
    val locationSheetOpen = remember { mutableStateOf(false) }
    val chatSettingsOpen = remember { mutableStateOf(false) }
    val translationSettingsOpen = remember { mutableStateOf(false) }
    val clearChatConfirm = remember { mutableStateOf(false) }
    val forwardSelectionDialog = remember { mutableStateOf(false) }
    val deleteSelectionDialog = remember { mutableStateOf(false) }
    val mediaBrowserOpen = remember { mutableStateOf(false) }
    val timerMenuOpen = remember { mutableStateOf(false) }
    // Saved and keyed on the chat so a requested tool is opened only once per chat, even across
    // recreation.
    val openToolHandled = rememberSaveable(channelId) { mutableStateOf(false) }
    val notificationControlsOpen = remember { mutableStateOf(false) }
    val keptMessagesOpen = remember { mutableStateOf(false) }
    val encryptionInfoOpen = remember { mutableStateOf(false) }
    val disappearingSettingsOpen = remember { mutableStateOf(false) }
    val lockControlsOpen = remember { mutableStateOf(false) }
    val advancedPrivacyOpen = remember { mutableStateOf(false) }
    val groupTripOpen = remember { mutableStateOf(false) }

    // One list for messages, calls, trip invitations and SOS alerts, oldest first. sortedBy is
    // stable, so entries with the same time keep the order they are added in.
    val timeline = remember(messages.value, callEvents.value, roamInvites.value, contactSosAlerts.value) {
        (
            messages.value.map { ChatTimelineItem.MessageItem(it) } +
                callEvents.value.map { ChatTimelineItem.CallEvent(it) } +
                roamInvites.value.map { ChatTimelineItem.TripInvitation(it) } +
                contactSosAlerts.value.map { ChatTimelineItem.ContactSos(it) }
            ).sortedBy { it.timestamp }
    }
    // Kept messages in time order, so the newest pin is the last one.
    val pinnedMessages = remember(messages.value, chatPreferences.value.pinnedMessageIds) {
        // Pinned ids without a loaded message are skipped. For example, pins {a, c} with only a
        // and b loaded give just [a].
        messages.value.filter { it.id in chatPreferences.value.pinnedMessageIds }.sortedBy { it.timestamp }
    }
    // Timeline indices of the messages whose text contains the query, ignoring case.
    val chatSearchMatches = remember(timeline, chatSearchQuery.value, chatSearchOpen.value) {
        // A query of only spaces trims to empty and so gives no matches, the same as a closed
        // search.
        val query = chatSearchQuery.value.trim()
        if (!chatSearchOpen.value || query.isEmpty()) {
            emptyList()
        } else {
            // Indices are positions in timeline, which is also what scrollToSearchHighlight
            // receives. Burned messages never match, even when their body still contains the
            // query.
            timeline.indices.filter { index ->
                (timeline[index] as? ChatTimelineItem.MessageItem)?.message?.let { message ->
                    message.status != MessageStatus.Burned && message.body.contains(query, ignoreCase = true)
                } == true
            }
        }
    }
    // The position is clamped into the match range: with 3 matches, position 5 selects index 2.
    // With no matches the range becomes 0..0, getOrNull(0) gives null and nothing is highlighted.
    // coerceAtLeast(0) keeps coerceIn from throwing on an upper bound of -1.
    val searchHighlightedMessageId = chatSearchMatches
        .getOrNull(chatSearchPosition.value.coerceIn(0, (chatSearchMatches.size - 1).coerceAtLeast(0)))
        ?.let { (timeline[it] as? ChatTimelineItem.MessageItem)?.message?.id }
    // derivedStateOf recomposes readers only when canScrollForward flips, not on every scroll
    // offset. It is true while newer entries lie below the visible part of the list.
    val showJumpToBottom = remember { derivedStateOf { messageListState.canScrollForward } }
    val chatDisplayMode = ChatDisplayMode.fromName(chatDisplayModeName.value)
    // Passed to the composer, which uses it to ask for photos over the limit to be removed before
    // a batch is sent.
    val photoLimit = translationVm.runtime.photoLimit()
    // Mirror mode can be switched off remotely; without a remote row it stays available.
    val mirrorRuntimeEnabled = translationVm.runtime.existingCapability(MIRROR_MODE_FEATURE)

    // Launchers. Each external screen is bracketed by begin/completeExternalActivity so leaving
    // for it does not count as leaving the chat.
    val attachmentViewerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Runs on every viewer result, cancelled ones included, so the external activity is always
        // closed before cleanup.
        vm.completeExternalActivity()
        // The id is cleared right after cleanup, so a later return from the viewer cannot clean up
        // the same attachment twice.
        pendingViewOnceCleanupId.value?.let(vm::cleanupViewOnceAttachment)
        pendingViewOnceCleanupId.value = null
    }
    // The share chooser's result carries nothing this screen uses; only the external activity is
    // ended.
    val shareLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        vm.completeExternalActivity()
    }
    // OpenDocument yields a null uri when the user cancels.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        vm.completeExternalActivity()
        // On cancel this returns after ending the external activity, so the current selection
        // stays as it was.
        val picked = uri?.let { readPrivateAttachment(context, it) } ?: return@rememberLauncherForActivityResult
        // A single file and a photo batch exclude each other: picking a file drops any photos, and
        // picking photos drops the file.
        selectedPhotos.value = emptyList()
        selectedAttachment.value = PendingAttachmentUi(picked.uri, picked.displayName, picked.mimeType, picked.sizeBytes)
        attachmentError.value = null
    }
    // GetMultipleContents returns an empty list on cancel.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        vm.completeExternalActivity()
        // An empty result keeps whatever was selected before.
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        selectedAttachment.value = null
        // The selection is kept whole; the send row asks to remove photos over the limit.
        selectedPhotos.value = uris.map { uri ->
            readPrivateAttachment(context, uri).let { PendingAttachmentUi(it.uri, it.displayName, it.mimeType, it.sizeBytes) }
        }
        // A fresh selection clears any earlier attachment error, as the file picker does.
        attachmentError.value = null
    }
    val chatWallpaperPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        vm.completeExternalActivity()
        // A cancelled pick leaves the wallpaper unchanged and shows no error.
        if (uri != null) {
            // Save returns a Result: success stores the new path so the wallpaper redraws, and
            // failure reuses the attachment error line to tell the user.
            ChatWallpaperStore.save(context, channelId, uri)
                .onSuccess { chatWallpaperPath.value = it }
                .onFailure { attachmentError.value = "Wallpaper could not be set." }
        }
    }

    // Effects, each keyed on what it reacts to.
    LaunchedEffect(channelId) { translationVm.bind(channelId) }
    // Reruns whenever the chat's default timer preference changes, so the composer timer follows
    // that preference.
    LaunchedEffect(chatPreferences.value.defaultTimer) { initDestructTimer(chatPreferences, timer) }
    // Every change to the draft restarts this effect, cancelling a run that is still suspended
    // from the previous keystroke.
    LaunchedEffect(text.value) { saveOrClearDraft(context, vm, text, pendingSendText) }
    // Reacts to each new send state from the view model; the composer text, pending text and
    // notice holders are what it may update.
    LaunchedEffect(sendState.value) { runSendStateEffect(vm, context, sendState, pendingSendText, sendNotice, text) }
    LaunchedEffect(attachmentSend.value) {
        // Receives every composer holder that an attachment or photo batch send touches, so the
        // helper can reset the composer as the send state moves on.
        runAttachmentSendEffect(
            vm, attachmentSend, pendingAttachmentSubmission, attachmentError, selectedAttachment, text,
            attachmentViewOnce, messages, replyTo, pendingPhotoBatch, selectedPhotos, burnOnLeave, sendNotice,
        )
    }
    // Each new open request from the view model is routed through the viewer launcher; the
    // view-once id it records is cleaned up in that launcher's result.
    LaunchedEffect(attachmentOpen.value) {
        runAttachmentOpenEffect(context, vm, attachmentViewerLauncher, attachmentOpen, attachmentError, pendingViewOnceCleanupId)
    }
    // Reruns whenever the timeline or the unread boundary changes. The handled and resolved flags
    // passed in are what let the initial positioning act only once.
    LaunchedEffect(timeline, initialUnreadBoundary.value) {
        initialScrollEffect(
            timeline, vm, messageListState, notificationTargetHandled, initialBottomHandled,
            highlightedMessageId, initialOpenPositionResolved, initialUnreadBoundary,
        )
    }
    // A new highlight restarts the effect, so it gets its full delay even if another highlight was
    // pending.
    LaunchedEffect(highlightedMessageId.value) { clearHighlightAfterDelay(highlightedMessageId) }
    // Reruns on each new message list so the selection can be checked against the messages that
    // still exist.
    LaunchedEffect(messages.value) { syncSelectedMessageIds(selectedMessageIds, messages) }
    // Reruns when messages arrive or when either translation switch changes.
    LaunchedEffect(messages.value, translationState.value.enabled, translationState.value.autoTranslateIncoming) {
        translationVm.translateIncoming(messages.value)
    }
    LaunchedEffect(translationState.value.draftTranslation) { applyDraftTranslation(vm, translationVm, translationState, text) }
    // If the error changes or clears first, the effect restarts and the pending delayed clear is
    // cancelled.
    LaunchedEffect(translationState.value.error) {
        if (translationState.value.error != null) clearTranslationErrorAfterDelay(translationVm)
    }
    // Each toggle restarts the timer; hiding again is left to the helper.
    LaunchedEffect(morsePlaintextVisible.value) { hideMorsePlaintextAfterDelay(morsePlaintextVisible) }
    // Reruns when access is lost or regained and when the privacy cover changes.
    LaunchedEffect(protectedAccess.value, privacyHidden.value) { discardVoiceWhenChatHidden(voiceVm, protectedAccess, privacyHidden) }
    LaunchedEffect(callTarget.value) { openDialerForCallTarget(callTarget, vm, context) }
    // Keyed on channel so a requested tool waits until the channel has loaded; openToolHandled
    // stops it repeating.
    LaunchedEffect(channel, openTool) {
        openRequestedTool(
            channel, openTool, openToolHandled, notificationControlsOpen, mediaBrowserOpen, keptMessagesOpen,
            encryptionInfoOpen, disappearingSettingsOpen, lockControlsOpen, advancedPrivacyOpen, chatSettingsOpen,
        )
    }
    // Also runs on first composition, so the position starts at 0 for each chat.
    LaunchedEffect(chatSearchQuery.value) { resetSearchPosition(chatSearchPosition) }
    // Keyed on the message id rather than the index, so the list scrolls only when a different
    // message becomes the current match.
    LaunchedEffect(searchHighlightedMessageId) {
        scrollToSearchHighlight(searchHighlightedMessageId, timeline, messageListState, chatSearchMatches)
    }
    // The decoy reply is updated before focus moves to the composer for the reply.
    LaunchedEffect(replyTo.value) {
        updateDecoyReply(vm, replyTo)
        focusComposerForReply(composerFocusRequester, keyboard, replyTo)
    }
    // Restarts on keyboard changes and on every timeline change, so new entries can be followed
    // while the keyboard is hidden.
    LaunchedEffect(imeVisible, timeline) { scrollToNewestWhenImeHidden(imeVisible, timeline, messageListState, wasAtNewestBeforeIme) }
    // Keyed only on imeVisible, so it records and restores the list anchor when the keyboard opens
    // or closes, not on new messages.
    LaunchedEffect(imeVisible) {
        anchorListForImeChange(timeline, imeVisible, messageListState, initialOpenPositionResolved, wasAtNewestBeforeIme, restoreNewestAfterIme)
    }
    // Restarts whenever composer focus is gained or lost.
    LaunchedEffect(composerFocused.value) {
        scrollToBottomOnComposerFocus(
            timeline, messageListState, initialOpenPositionResolved, composerFocused, wasAtNewestBeforeIme, restoreNewestAfterIme,
        )
    }
    // Restarts whenever the view model publishes new text to share.
    LaunchedEffect(shareText.value) {
        // A null value means there is nothing to share.
        val shared = shareText.value ?: return@LaunchedEffect
        // Consumed before launching, so the view model's share text is cleared and the same text
        // is not offered again.
        vm.consumeShareText()
        // createChooser lets the user pick the target app each time instead of using a default
        // one.
        val intent = Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared), "Share messages")
        // begin is called before launch, so the catch below can balance it if no activity can take
        // the intent.
        try {
            vm.beginExternalActivity()
            shareLauncher.launch(intent)
        } catch (_: ActivityNotFoundException) {
            vm.completeExternalActivity()
        }
    }
    // The tools open on their own screen; the flag is only the request.
    listOf(
        "notifications" to notificationControlsOpen,
        "kept" to keptMessagesOpen,
        "encryption" to encryptionInfoOpen,
        "disappearing" to disappearingSettingsOpen,
        "lock" to lockControlsOpen,
        "privacy" to advancedPrivacyOpen,
    ).forEach { (tool, request) ->
        LaunchedEffect(request.value) {
            // Only a true flag triggers navigation; setting it false restarts this effect, which
            // then does nothing.
            if (request.value) {
                // Reset before navigating so coming back to the chat does not open the tool again.
                request.value = false
                // Only the channel id is URI-encoded; tool names are fixed words. For example an
                // id "a b" with kept gives chatTool?channelId=a%20b&tool=kept.
                nav.navigate("chatTool?channelId=${Uri.encode(channelId)}&tool=$tool")
            }
        }
    }
    // FLAG_SECURE follows this chat's screenshot blocking and the app-wide setting.
    val screenshotBlocked = chatPreferences.value.screenshotProtection || privacySettings.value.screenshotProtection
    // When the key changes, the previous onDispose runs before the new value is set, so
    // FLAG_SECURE ends up matching the current screenshotBlocked.
    DisposableEffect(activity, screenshotBlocked) {
        ScreenshotProtectionController().setProtected(activity, screenshotBlocked)
        // On leaving the chat, protection falls back to the app-wide setting alone.
        onDispose { ScreenshotProtectionController().setProtected(activity, privacySettings.value.screenshotProtection) }
    }
    // Remembered, so the capture callback is not registered again on every recomposition.
    val onScreenshot = remember(channelId) { { sendNotice.value = "Screenshot taken in this chat" to true } }
    // Screenshot detection is off while no channel is available.
    ChatScreenshotObserver(disabled = channel == null, onScreenshot = onScreenshot)
    // Keyed on vm, so it fires only when the view model changes or ChatScreen leaves composition,
    // never on recomposition.
    DisposableEffect(vm) { BurnMessagesOnDispose(vm) }

    // The top bar receives the same holders as the body, so search, menus and settings opened from
    // it show up in the state read here.
    Scaffold(
        topBar = {
            ChatScreenTopAppBar(
                contact = contact,
                channel = channel,
                nav = nav,
                headerMenu = headerMenu,
                resolvedChannelName = resolvedChannelName,
                channelState = channelState,
                leaveChat = { nav.popBackStack() },
                vm = vm,
                context = context,
                chatSearchOpen = chatSearchOpen,
                chatSearchQuery = chatSearchQuery,
                chatSearchPosition = chatSearchPosition,
                translationState = translationState,
                translationVm = translationVm,
                clearChatConfirm = clearChatConfirm,
                messages = messages,
                chatUiScope = chatUiScope,
                messageListState = messageListState,
                timeline = timeline,
                translationSettingsOpen = translationSettingsOpen,
                chatSettingsOpen = chatSettingsOpen,
                clearChatBusy = clearChatBusy,
            )
        },
    ) { padding ->
        // A horizontal swipe over the chat steps the display mode; drags that a message bubble
        // takes for its reply gesture never get here.
        Box(
            modifier = Modifier.fillMaxSize().pointerInput(channelId) {
                // Local to the pointerInput block, which restarts when channelId changes; each
                // drag starts again from zero.
                var dragged = 0f
                // At the end of a drag the total is compared with 96dp in pixels. At density 2.5
                // that is 240px: a drag of -250 selects onSwipeLeft, +100 changes nothing. The
                // positive threshold lets at most one branch fire, and the mode is read at drag
                // end so it is current.
                detectHorizontalDragGestures(
                    onDragStart = { dragged = 0f },
                    onDragEnd = {
                        val threshold = 96.dp.toPx()
                        val current = ChatDisplayMode.fromName(chatDisplayModeName.value)
                        if (dragged <= -threshold) chatDisplayModeName.value = current.onSwipeLeft().name
                        if (dragged >= threshold) chatDisplayModeName.value = current.onSwipeRight().name
                    },
                    onHorizontalDrag = { _, amount -> dragged += amount },
                )
            },
        ) {
            // Built anew on each composition and invoked with the Scaffold padding; the holders it
            // receives are the same instances the effects above watch.
            ChatScreenPaddingContent(
                channelState = channelState,
                channel = channel,
                chatDisplayMode = chatDisplayMode,
                pinnedMessages = pinnedMessages,
                timeline = timeline,
                chatUiScope = chatUiScope,
                messageListState = messageListState,
                invitationShortcutClosed = invitationShortcutClosed,
                roamInvites = roamInvites,
                attachmentViewOnce = attachmentViewOnce,
                selectedPhotos = selectedPhotos,
                translationVm = translationVm,
                text = text,
                locationShareVm = locationShareVm,
                translationState = translationState,
                mirrorRuntimeEnabled = mirrorRuntimeEnabled,
                morsePlaintextVisible = morsePlaintextVisible,
                chatSearchOpen = chatSearchOpen,
                chatSearchMatches = chatSearchMatches,
                chatSearchQuery = chatSearchQuery,
                chatSearchPosition = chatSearchPosition,
                selectedMessageIds = selectedMessageIds,
                messages = messages,
                context = context,
                vm = vm,
                forwardSelectionDialog = forwardSelectionDialog,
                forwardTargets = forwardTargets,
                chatPreferences = chatPreferences,
                deleteSelectionDialog = deleteSelectionDialog,
                protectedAccess = protectedAccess,
                privacyHidden = privacyHidden,
                contactSosAlerts = contactSosAlerts,
                sosShortcutClosed = sosShortcutClosed,
                initialUnreadBoundary = initialUnreadBoundary,
                chatDisplayModeName = chatDisplayModeName,
                requestPanicState = vm::setPrivacyHidden,
                resolvedChannelName = resolvedChannelName,
                attachments = attachments,
                contact = contact,
                chatContacts = chatContacts,
                reactionState = reactionState,
                highlightedMessageId = highlightedMessageId,
                searchHighlightedMessageId = searchHighlightedMessageId,
                secret = secret,
                privacySettings = privacySettings,
                chatWallpaperPath = chatWallpaperPath,
                replyTo = replyTo,
                selectedMessageForActions = selectedMessageForActions,
                showJumpToBottom = showJumpToBottom,
                selectedAttachment = selectedAttachment,
                attachmentSend = attachmentSend,
                attachmentError = attachmentError,
                messageActionNotice = messageActionNotice,
                sendNotice = sendNotice,
                translationSettingsOpen = translationSettingsOpen,
                burnOnLeave = burnOnLeave,
                composerFocusRequester = composerFocusRequester,
                photoLimit = photoLimit,
                pendingPhotoBatch = pendingPhotoBatch,
                timer = timer,
                pendingAttachmentSubmission = pendingAttachmentSubmission,
                pendingSendText = pendingSendText,
                attachmentSheet = attachmentSheet,
                composerFocused = composerFocused,
                sendState = sendState,
                voiceVm = voiceVm,
            ).invoke(padding)
        }
    }

    // The attachment sheet only chooses a source; picked content goes to the composer through the
    // launcher callbacks above.
    if (attachmentSheet.value) {
        // Dismissing by swipe or outside tap only closes the sheet.
        ModalBottomSheet(onDismissRequest = { attachmentSheet.value = false }) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The sheet is closed before launching, and beginExternalActivity comes before
                // launch so the picker's return can complete it.
                TextButton(onClick = {
                    attachmentSheet.value = false
                    vm.beginExternalActivity()
                    photoPicker.launch("image/*")
                }) { Text("Photos") }
                TextButton(onClick = {
                    attachmentSheet.value = false
                    vm.beginExternalActivity()
                    filePicker.launch(arrayOf("*/*"))
                }) { Text("File") }
                // Location stays inside the app, so no external activity is begun.
                TextButton(onClick = {
                    attachmentSheet.value = false
                    locationSheetOpen.value = true
                }) { Text("Location") }
            }
        }
    }
    if (locationSheetOpen.value) {
        // The callback is the sheet's way to close itself.
        ChatLocationShareSheet(locationShareVm) { locationSheetOpen.value = false }
    }
    if (chatSettingsOpen.value) {
        // Built only while the settings sheet is open, from holders that let it open the wallpaper
        // picker, media browser, timer menu, encryption info and trip sheet.
        val sheet = ChatSettingsSheetContent(
            channel, nav, chatWallpaperPicker, context, vm, chatWallpaperPath, chatSettingsOpen, contact,
            chatSearchOpen, attachments, mediaBrowserOpen, chatPreferences, timer, timerMenuOpen, encryptionInfoOpen, groupTripOpen,
        )
        ModalBottomSheet(onDismissRequest = { chatSettingsOpen.value = false }) {
            with(sheet) { invoke() }
        }
    }
    if (groupTripOpen.value) {
        // A shared trip link goes out as an ordinary message of this chat, with its current timer.
        ModalBottomSheet(onDismissRequest = { groupTripOpen.value = false }) {
            // Closing the trip sheet from inside it and dismissing it both reset the same flag.
            GroupTripLinksForChat(channelId, onSend = { vm.send(it, timer.value) }, onClose = { groupTripOpen.value = false })
        }
    }
    if (mediaBrowserOpen.value) {
        // Newest first; opened view-once items stay listed but cannot be opened again.
        val media = attachments.value.sortedByDescending { it.createdAt }
        // The list is capped at 480dp so a long history scrolls inside the dialog.
        AlertDialog(
            onDismissRequest = { mediaBrowserOpen.value = false },
            confirmButton = { ChatScreenMediaBrowserButton(mediaBrowserOpen) },
            title = { Text("Media, links & files") },
            text = {
                if (media.isEmpty()) {
                    // Shown when the chat has no attachments at all.
                    Text("No shared files")
                } else {
                    // The row builder receives an open action per attachment; AttachmentOpenAction
                    // also gets the browser flag so it can close the browser.
                    val row = SharedMediaItem(media) { attachment -> AttachmentOpenAction(vm, attachment, mediaBrowserOpen).invoke() }
                    LazyColumn(modifier = Modifier.heightIn(max = 480.dp)) {
                        // Keyed by attachment id, so ids must be unique or LazyColumn throws.
                        items(media.size, key = { media[it].id }) { index -> row(this, index) }
                    }
                }
            },
        )
    }
    // The dialog edits translation settings live through the setter objects; Disable also closes
    // it.
    if (translationSettingsOpen.value) {
        ChatTranslationSettingsDialog(
            state = translationState.value,
            languages = languages.value,
            onTargetLanguage = ChatScreenTargetLanguageSetter(translationVm),
            onAutoTranslateIncoming = ChatScreenAutoTranslateSetter(translationVm),
            onShowOriginal = ChatScreenShowOriginalSetter(translationVm),
            onOutgoingEnabled = ChatScreenOutgoingEnabledSetter(translationVm),
            onOutgoingLanguage = ChatScreenOutgoingLanguageSetter(translationVm),
            onDisable = {
                translationVm.setEnabled(false)
                translationSettingsOpen.value = false
            },
            onDismiss = { translationSettingsOpen.value = false },
        )
    }
    // Confirm and dismiss get the busy state so they can act while a clear runs.
    if (clearChatConfirm.value) {
        // Outside taps are ignored while clearing is busy, so the dialog cannot disappear
        // mid-clear.
        AlertDialog(
            onDismissRequest = { if (!clearChatBusy.value) clearChatConfirm.value = false },
            confirmButton = {
                ClearChatButton(
                    selectedMessageIds, vm, clearChatConfirm, clearChatBusy, replyTo, selectedMessageForActions, editingMessage,
                )
            },
            dismissButton = { ClearChatDismissButton(clearChatConfirm, clearChatBusy) },
            title = { Text("Clear chat?") },
            text = { Text("Messages are removed from this device only.") },
        )
    }
    // Forwarding sends to the chosen target and then clears the selection.
    if (forwardSelectionDialog.value) {
        // Built from current messages, so selected ids whose message is gone are left out.
        val selected = messages.value.filter { it.id in selectedMessageIds.value }
        AlertDialog(
            onDismissRequest = { forwardSelectionDialog.value = false },
            confirmButton = { TextButton(onClick = { forwardSelectionDialog.value = false }) { Text("Cancel") } },
            title = { Text("Forward to") },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    // Keyed by target id, which must be unique within forwardTargets.
                    items(forwardTargets.value.size, key = { forwardTargets.value[it].id }) { index ->
                        val target = forwardTargets.value[index]
                        // One tap forwards the whole selection to that target, clears the
                        // selection and closes the dialog.
                        TextButton(onClick = {
                            vm.forwardMessages(target.id, selected)
                            selectedMessageIds.value = emptySet()
                            forwardSelectionDialog.value = false
                        }) { Text(target.name.ifBlank { "Chat" }) }
                    }
                }
            },
        )
    }
    // Delete for me and delete for everyone both act on the ids of the messages built here.
    if (deleteSelectionDialog.value) {
        val selected = messages.value.filter { it.id in selectedMessageIds.value }
        // onDone clears the selection and closes the dialog after either delete and also on cancel
        // or dismiss.
        DeleteMessagesDialog(
            messages = selected,
            onDeleteForMe = { vm.deleteForMe(selected.map { it.id }.toSet()) },
            onDeleteForEveryone = { vm.deleteForEveryone(selected.map { it.id }.toSet()) },
            onDone = {
                selectedMessageIds.value = emptySet()
                deleteSelectionDialog.value = false
            },
        )
    }
    // A burned message offers only Select and Delete.
    selectedMessageForActions.value?.let { message ->
        val close = { selectedMessageForActions.value = null }
        // Decides both the label and the value sent, so the button toggles the pin.
        val pinned = message.id in chatPreferences.value.pinnedMessageIds
        val burned = message.status == MessageStatus.Burned
        // Every action closes the dialog first, then applies its change.
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close) { Text("Close") } },
            text = {
                Column {
                    // Burned messages cannot be replied to or pinned.
                    if (!burned) {
                        TextButton(onClick = {
                            close()
                            replyTo.value = message
                        }) { Text("Reply") }
                    }
                    // Adds to the current selection rather than replacing it.
                    TextButton(onClick = {
                        close()
                        selectedMessageIds.value = selectedMessageIds.value + message.id
                    }) { Text("Select") }
                    if (!burned) {
                        TextButton(onClick = {
                            close()
                            vm.setMessagesPinned(setOf(message.id), !pinned)
                        }) { Text(if (pinned) "Unpin" else "Pin") }
                    }
                    // Edit is offered only for the user's own unburned messages that have text.
                    if (message.outgoing && !burned && message.body.isNotBlank()) {
                        TextButton(onClick = {
                            close()
                            editedText.value = message.body
                            editingMessage.value = message
                        }) { Text("Edit") }
                    }
                    // Delete replaces the selection with just this message, dropping any earlier
                    // multi-selection, then opens the delete dialog.
                    TextButton(onClick = {
                        close()
                        selectedMessageIds.value = setOf(message.id)
                        deleteSelectionDialog.value = true
                    }) { Text("Delete") }
                }
            },
        )
    }
    // Save sends the trimmed text and is enabled only when that text is not blank and differs from
    // the body. For example a body "hi" edited to "hi " trims back to "hi", so Save stays
    // disabled.
    editingMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { editingMessage.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.editMessage(message, editedText.value.trim())
                        editingMessage.value = null
                    },
                    enabled = editedText.value.isNotBlank() && editedText.value.trim() != message.body,
                ) { Text("Save") }
            },
            dismissButton = { EditCancelButton(editingMessage).Content() },
            title = { Text("Edit message") },
            text = { EditTextField(editedText).Content() },
        )
    }
}

/**
 * Confirms deleting the selected messages. Delete for everyone is offered only when every one of
 * them is the user's own message.
 */
@Composable
private fun DeleteMessagesDialog(
    messages: List<Message>,
    onDeleteForMe: () -> Unit,
    onDeleteForEveryone: () -> Unit,
    onDone: () -> Unit,
) {
    // all() is true for an empty list, so the isNotEmpty check keeps an empty selection from
    // offering delete for everyone.
    val ownOnly = messages.isNotEmpty() && messages.all { it.outgoing }
    // Dismissing the dialog behaves like Cancel, through onDone.
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            Column {
                // The delete callback runs before onDone, so it still sees the messages chosen
                // when the dialog opened.
                TextButton(onClick = {
                    onDeleteForMe()
                    onDone()
                }) { Text("Delete for me") }
                // A selection with any incoming message offers only Delete for me.
                if (ownOnly) {
                    TextButton(onClick = {
                        onDeleteForEveryone()
                        onDone()
                    }) { Text("Delete for everyone") }
                }
            }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancel") } },
        title = { Text(if (messages.size == 1) "Delete message?" else "Delete ${messages.size} messages?") },
    )
}

/** Remote switch for mirror mode; it is on unless the server turns it off. */
private const val MIRROR_MODE_FEATURE = "chat_mirror_mode"
