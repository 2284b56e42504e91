/*
 * When the view model's privacy-hidden flag or the stored panic state is active, the real chat is
 * hidden and a cover conversation is drawn over it. The cover turns each non-burned message's id
 * and direction into a key and passes those keys to a DecoyConversationController, which produces
 * the rows that are searched and shown. Tapping a row briefly shows the real text, built by
 * decoyPeekPresentation. A reveal gesture opens a fake crash cover, which can lead to PIN, pattern
 * or biometric checks. A rising success epoch from the view model then clears the cover state and
 * panic mode, and files picked here pass through readPrivateAttachment and a size check before the
 * view model sends them.
 */
package com.evterio.comm.feature.chat

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.fragment.app.FragmentActivity
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavController
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.panic.PanicModeStore
import com.evterio.comm.core.security.ScreenshotProtectionController
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.Message
import com.evterio.comm.domain.model.MessageStatus
import com.evterio.comm.feature.chat.voice.VoiceMessageViewModel
import kotlinx.coroutines.delay

@Composable
fun DecoyAwareChatScreen(
    nav: NavController,
    contactId: String? = null,
    vm: ChatViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    // Remembering the store's flow per context keeps collectAsState on one subscription across
    // recompositions.
    val panicState by remember(context) {
        PanicModeStore.get(context).state
    }.collectAsState()
    val secureOverlay by vm.privacyHidden.collectAsState()
    // Either signal is enough on its own; for example, an active panic state shows the cover even
    // while privacyHidden is false.
    val decoyActive = secureOverlay || panicState.active

    Box(modifier = Modifier.fillMaxSize()) {
        // The real ChatScreen stays composed under the cover and is only made transparent, so its
        // state survives while the cover is shown.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(0f)
                .alpha(if (decoyActive) 0f else 1f)
                .then(
                    if (decoyActive) {
                        // Clearing semantics to an empty set keeps the hidden conversation's text
                        // out of accessibility services while the cover is up.
                        Modifier
                            .clearAndSetSemantics {}
                            .pointerInput(Unit) {}
                    } else {
                        Modifier
                    },
                ),
        ) {
            ChatScreen(nav, contactId, vm)
        }
        if (decoyActive) {
            // The zIndex of 10 puts this surface above the zIndex 0 layer, and it is filled with
            // the theme background so nothing underneath shows through.
            Surface(
                modifier = Modifier.fillMaxSize().zIndex(10f),
                color = MaterialTheme.colorScheme.background,
            ) {
                LocalConversationPresentation(nav, vm)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LocalConversationPresentation(
    nav: NavController,
    vm: ChatViewModel,
    voiceViewModel: VoiceMessageViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    // The cast throws if the host is not a FragmentActivity; the activity is needed for screenshot
    // protection and for DecoyRevealAuthentication.
    val activity = context as FragmentActivity
    val lifecycleOwner = LocalLifecycleOwner.current
    val messages by vm.messages.collectAsState()
    val attachments by vm.attachments.collectAsState()
    val channelState by vm.channelState.collectAsState()
    val contact by vm.contact.collectAsState()
    val privacySettings by vm.privacySettings.collectAsState()
    val panicStore = remember(activity) { PanicModeStore.get(context) }
    val privacyRevealState by vm.privacyRevealState.collectAsState()
    val privacyRevealSuccessEpoch by vm.privacyRevealSuccessEpoch.collectAsState()
    val privacyCredentialType by vm.privacyCredentialType.collectAsState()
    // When the channel state is not Available, channel is null, so the name falls back and the
    // subtitle is "Contact".
    val available = channelState as? ChatChannelState.Available
    val channel = available?.channel
    // Keying on channelId gives each channel its own controller and keeps the same one across
    // recompositions of that channel.
    val controller = remember(vm.channelId) {
        DecoyConversationController(activity.applicationContext, vm.channelId)
    }
    // The contact's primary identity is tried first, then a non-blank channel name, then the fixed
    // "Conversation".
    val displayName = contact?.let(ContactIdentity::primary)
        ?: channel?.name?.takeIf(String::isNotBlank)
        ?: "Conversation"
    val subtitle = if (channel?.type == ChannelType.PrivateGroup) "Group" else "Contact"
    // The initial is the first letter or digit, uppercased: "alice" gives "A", "#7 team" gives
    // "7", and "!!" gives the bullet.
    val identity = DecoyCoverIdentity(
        name = displayName,
        status = subtitle,
        initial = displayName.firstOrNull(Char::isLetterOrDigit)
            ?.uppercaseChar()
            ?.toString()
            ?: "•",
    )
    val remoteUserId = contact?.remoteUserId?.takeIf { it.isNotBlank() }
    // Burned messages are removed here, so they reach neither the projection nor the peek lookup.
    val visibleMessages = remember(messages) { messages.filter { it.status != MessageStatus.Burned } }
    val messagesById = remember(visibleMessages) { visibleMessages.associateBy(Message::id) }
    val groupedAttachments = remember(attachments) { attachments.groupBy { it.messageId } }
    // The key is the list of id and direction pairs, so the event keys are rebuilt only when those
    // change, not when other message fields change.
    val eventKeys = remember(visibleMessages.map { it.id to it.outgoing }) {
        visibleMessages.map { DecoyEventKey(it.id, it.outgoing) }
    }
    var projectionPhase by remember { mutableIntStateOf(0) }
    // The projection is recomputed whenever the event keys or projectionPhase change.
    val projectedItems = remember(eventKeys, projectionPhase) { controller.project(eventKeys) }
    // decoyQuery is the composer text; like the other channel-keyed states below, it resets when
    // the channel changes.
    var decoyQuery by remember(vm.channelId) { mutableStateOf("") }
    var searchActive by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var decoyMenuOpen by remember { mutableStateOf(false) }
    var fakeCrashActive by remember(vm.channelId) { mutableStateOf(false) }
    var decoyAuthenticationActive by remember(vm.channelId) { mutableStateOf(false) }
    var transientNotice by remember { mutableStateOf<String?>(null) }
    var peekedMessageId by remember(vm.channelId) { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    // The starting epoch of 0 does nothing; each later success value clears the crash cover, the
    // authentication dialog and any peek, and clears panic mode only if it is active.
    LaunchedEffect(privacyRevealSuccessEpoch) {
        if (privacyRevealSuccessEpoch > 0L) {
            decoyAuthenticationActive = false
            fakeCrashActive = false
            peekedMessageId = null
            if (panicStore.state.value.active) panicStore.clear()
        }
    }

    // A new peek restarts this effect with a fresh 4-second timer; the check clears only the peek
    // this timer was started for.
    LaunchedEffect(peekedMessageId) {
        val current = peekedMessageId ?: return@LaunchedEffect
        delay(4_000)
        if (peekedMessageId == current) peekedMessageId = null
    }

    // Search matches the cover text, not the real messages, after trimming and ignoring case; for
    // example " hi " matches "Hi there".
    val filteredItems = remember(projectedItems, searchQuery) {
        val query = searchQuery.trim()
        if (query.isBlank()) {
            projectedItems
        } else {
            projectedItems.filter { item -> item.body.contains(query, ignoreCase = true) }
        }
    }

    DisposableEffect(Unit) {
        // Screenshot protection is switched on for the activity as soon as the cover is first
        // composed.
        ScreenshotProtectionController().setProtected(activity, true)
        onDispose { }
    }
    // A peek is dropped on pause or stop and when the screen leaves composition, so the real text
    // is not still showing when the app comes back.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
                peekedMessageId = null
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            peekedMessageId = null
        }
    }

    // Scrolling drops the peek, because a peek belongs to the row that was tapped.
    LaunchedEffect(listState.isScrollInProgress) {
        if (listState.isScrollInProgress) {
            peekedMessageId = null
        }
    }

    LaunchedEffect(Unit) {
        vm.refreshCustomGestureTemplates()
    }

    // completeExternalActivity pairs with the beginExternalActivity call made before launch and
    // runs even when the picker is cancelled and selected is null.
    val attachLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { selected ->
        vm.completeExternalActivity()
        val descriptor = selected?.let { readPrivateAttachment(context, it) } ?: return@rememberLauncherForActivityResult
        // A size of -1 means it could not be determined and is rejected along with zero; the upper
        // limit is inclusive.
        if (descriptor.sizeBytes <= 0L || descriptor.sizeBytes > PRIVATE_ATTACHMENT_LIMIT_BYTES) {
            transientNotice = "Couldn’t attach that file."
            return@rememberLauncherForActivityResult
        }
        // The composer text goes with the file, along with the default disappearing timer and this
        // channel's current reply from DecoyReplyBridge, and the composer is cleared afterwards.
        vm.sendAttachment(
            descriptor.uri,
            descriptor.displayName,
            descriptor.mimeType,
            descriptor.sizeBytes,
            decoyQuery,
            privacySettings.defaultDisappearingTimer,
            DecoyReplyBridge.current(vm.channelId),
            false,
        )
        decoyQuery = ""
        transientNotice = "Attachment queued"
    }

    // The detector uses the panic-hide setting, the configured deactivation gesture and the view
    // model's custom-gesture matcher. On a match it closes the peek, the menu and search, then
    // shows the fake crash cover.
    val gestureModifier = Modifier.decoyRevealGestureDetector(
        privacySettings.panicHide,
        privacySettings.panicDeactivationGesture,
        { sample -> vm.customGestureMatches(sample, true) },
    ) {
        peekedMessageId = null
        decoyMenuOpen = false
        searchActive = false
        searchQuery = ""
        fakeCrashActive = true
    }

    Scaffold(
        modifier = gestureModifier,
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(identity.initial, style = MaterialTheme.typography.titleMedium)
                        Column(modifier = Modifier.padding(start = 12.dp)) {
                            Text(identity.name, maxLines = 1)
                            Text(identity.status, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                },
                actions = {
                    TextButton(
                        onClick = {
                            searchActive = !searchActive
                            if (!searchActive) searchQuery = ""
                        },
                    ) {
                        Text(if (searchActive) "Close" else "Search")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            if (searchActive) {
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    singleLine = true,
                    placeholder = { Text("Search") },
                )
            }
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                // A row with no source id never shows a peek, because looking up a null message
                // gives a null presentation and the cover text is kept.
                items(filteredItems) { item ->
                    // A tapped message briefly shows its real content in place of the cover text.
                    val peek = if (peekedMessageId == item.sourceEventId) {
                        decoyPeekPresentation(
                            item.sourceEventId?.let(messagesById::get),
                            item.sourceEventId?.let(groupedAttachments::get).orEmpty(),
                        )
                    } else {
                        null
                    }
                    Text(
                        text = peek ?: item.body,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { peekedMessageId = item.sourceEventId }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
            }
            transientNotice?.let { notice ->
                Text(
                    text = notice,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = {
                        vm.beginExternalActivity()
                        attachLauncher.launch(arrayOf("*/*"))
                    },
                ) {
                    Text("Attach")
                }
                OutlinedTextField(
                    value = decoyQuery,
                    onValueChange = { decoyQuery = it },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
    if (fakeCrashActive) {
        // Dismissing only hides the crash cover; choosing to authenticate clears any stale reveal
        // error before the authentication dialog opens.
        FakeCrashCover(
            dismiss = { fakeCrashActive = false },
            authenticate = {
                fakeCrashActive = false
                vm.clearPrivacyRevealError()
                decoyAuthenticationActive = true
            },
        )
    }
    if (decoyAuthenticationActive) {
        // Success is not handled here; it arrives through the privacyRevealSuccessEpoch effect,
        // and dismissing clears the reveal error.
        DecoyRevealAuthentication(
            credentialType = privacyCredentialType,
            state = privacyRevealState,
            scrambleKeypad = privacySettings.scrambleKeypad,
            allowBiometric = privacySettings.privacyRevealBiometric,
            activity = activity,
            dismiss = {
                decoyAuthenticationActive = false
                vm.clearPrivacyRevealError()
            },
            verifyPin = vm::verifyPrivacyPin,
            verifyPattern = vm::verifyPrivacyPattern,
            beginExternalActivity = vm::beginExternalActivity,
            completeExternalActivity = vm::completeExternalActivity,
            biometricSuccess = { vm.revealPrivacyWithBiometric() },
        )
    }
}

/**
 * This returns null for a missing or burned message, or one with nothing to show; the caller then
 * keeps the cover text. A visible audio/mp4 attachment takes priority over any other attachment.
 * For example, an attachment with a blank name, mime "image/png" and body "look" gives "📎
 * Attachment · image/png" followed by "look" on a new line.
 */
internal fun decoyPeekPresentation(
    message: Message?,
    attachments: List<MessageAttachmentEntity>,
): String? {
    if (message == null) return null
    if (message.status == MessageStatus.Burned) return null
    // Consumed view-once attachments are never revealed again.
    val visibleAttachments = attachments.filterNot { it.viewOnce && it.consumedAt != null }
    // The whole visible list is searched, so a voice attachment wins even when it is not the first
    // attachment.
    val voice = visibleAttachments.firstOrNull { it.mimeType.equals("audio/mp4", ignoreCase = true) }
    if (voice != null) {
        return message.body.takeIf { it.isNotBlank() }?.let { "🎤 $it" } ?: "🎤 Voice message"
    }
    val attachment = visibleAttachments.firstOrNull()
    if (attachment != null) {
        val builder = StringBuilder("📎 ")
        builder.append(attachment.displayName.ifBlank { "Attachment" })
        attachment.mimeType.takeIf { it.isNotBlank() }?.let { builder.append(" · ").append(it) }
        message.body.takeIf { it.isNotBlank() }?.let { builder.append("\n").append(it) }
        return builder.toString()
    }
    // When there are no visible attachments, a blank body gives null rather than an empty peek.
    return message.body.takeIf { it.isNotBlank() }
}

/**
 * Files are accepted only when their size is above zero and no more than this many bytes.
 */
private const val PRIVATE_ATTACHMENT_LIMIT_BYTES = 104_857_536L

internal data class PrivateAttachmentSend(
    val uri: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
)

/**
 * The provider is asked for name and size, and any query failure is swallowed so the defaults
 * remain. The name has line breaks turned into spaces, is cut to 160 characters, and is kept only
 * if not blank. A missing size falls back to the file descriptor length and stays -1 if that also
 * fails, which the caller rejects. The MIME type defaults to application/octet-stream and is cut
 * to 120 characters.
 */
internal fun readPrivateAttachment(
    context: android.content.Context,
    uri: Uri,
): PrivateAttachmentSend {
    var displayName = "Attachment"
    var size = -1L
    runCatching {
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    .takeIf { it >= 0 && !cursor.isNull(it) }
                    ?.let { index -> cursor.getString(index) }
                    ?.replace('\n', ' ')
                    ?.replace('\r', ' ')
                    ?.take(160)
                    ?.takeIf(String::isNotBlank)
                    ?.let { displayName = it }
                size = cursor.getColumnIndex(OpenableColumns.SIZE)
                    .takeIf { it >= 0 && !cursor.isNull(it) }
                    ?.let { index -> cursor.getLong(index) }
                    ?: -1L
            }
        }
    }
    if (size < 0L) {
        // AssetFileDescriptor reports -1 when its length is unknown, so this fallback can still
        // leave the size at -1.
        size = runCatching {
            context.contentResolver.openAssetFileDescriptor(uri, "r")
                ?.use { it.length }
                ?: -1L
        }.getOrDefault(-1L)
    }
    val mime = context.contentResolver.getType(uri)
        ?.takeIf(String::isNotBlank)
        ?: "application/octet-stream"
    return PrivateAttachmentSend(
        uri = uri.toString(),
        displayName = displayName,
        mimeType = mime.take(120),
        sizeBytes = size,
    )
}
