/*
 * Shows the settings pages for one conversation, choosing the page from a lowercased tool name and
 * titling it to match. Every page reads the same ChatViewModel flows (attachments, messages, chat
 * preferences, attachment-open state), and every switch or option writes back through a view-model
 * setter, so the UI redraws from the flows. Opening a file is a round trip: a row calls
 * openAttachment, the view model publishes a Ready or Error state, and an effect here launches a
 * viewer and then consumes that state. The helpers near the end build the media list and format
 * MIME kinds and byte sizes.
 */
package com.evterio.comm.feature.chat

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.core.settings.ChatPreferences
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.feature.media.SecureMediaViewerActivity
import java.util.Locale

/** Conversation-specific settings pages. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatToolScreen(
    nav: NavController,
    tool: String,
    model: ChatViewModel = hiltViewModel()
) {
    // Each collected flow recomposes the screen when it emits, so the pages below always reflect
    // the view model's current values.
    val attachments by model.attachments.collectAsState()
    val messages by model.messages.collectAsState()
    val preferences by model.chatPreferences.collectAsState()
    val openState by model.attachmentOpen.collectAsState()
    val context = LocalContext.current
    // Lowercasing lets "Media" and "media" reach the same page; any unmatched name falls through
    // to the generic title and the "No additional settings" body.
    val normalizedTool = tool.lowercase()
    val title = when (normalizedTool) {
        "encryption" -> "Encryption"
        "notifications" -> "Notifications"
        "media" -> "Media, links and docs"
        "kept" -> "Kept messages"
        "disappearing" -> "Disappearing messages"
        "lock" -> "Chat lock"
        "privacy" -> "Advanced chat privacy"
        else -> "Chat settings"
    }
    // The result callback runs when the launched viewer returns, closing the begin/complete pair
    // opened just before launch.
    val attachmentViewerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { model.completeExternalActivity() }

    // Keyed on openState, so the effect restarts whenever the view model publishes a new state,
    // including the one left after consumeAttachmentOpenState.
    LaunchedEffect(openState) {
        when (val state = openState) {
            is AttachmentOpenState.Ready -> {
                // This screen never lists view-once items, so a view-once Ready state is cleared
                // here without launching anything.
                if (state.viewOnce) {
                    model.consumeAttachmentOpenState()
                    return@LaunchedEffect
                }
                // Image, video and audio go to the in-app viewer with the attachment id and
                // view_once set to false; any other type goes through a system chooser. Both
                // intents grant read access so the receiver can read the content URI.
                val uri = Uri.parse(state.uri)
                val intent = if (
                    state.mimeType.startsWith("image/") ||
                    state.mimeType.startsWith("video/") ||
                    state.mimeType.startsWith("audio/")
                ) {
                    Intent(context, SecureMediaViewerActivity::class.java)
                        .setDataAndType(uri, state.mimeType)
                        .putExtra("view_once", false)
                        .putExtra("attachment_id", state.attachmentId)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    Intent.createChooser(
                        Intent(Intent.ACTION_VIEW).setDataAndType(uri, state.mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        "Open attachment"
                    )
                }
                // beginExternalActivity is called before launch, and if no activity can handle the
                // intent the catch calls completeExternalActivity, so a begin is not left without
                // its matching complete.
                try {
                    model.beginExternalActivity()
                    attachmentViewerLauncher.launch(intent)
                } catch (e: ActivityNotFoundException) { model.completeExternalActivity() }
                // Consuming the state after launching stops the same Ready value from opening the
                // viewer again when the effect reruns.
                model.consumeAttachmentOpenState()
            }
            is AttachmentOpenState.Error -> model.consumeAttachmentOpenState()
            else -> Unit
        }
    }

    Scaffold(
        topBar = { TopAppBar(
            title = {
                Column {
                    Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("Chat", style = MaterialTheme.typography.labelSmall)
                }
            },
            navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }
        ) }
    ) { inner ->
        when (normalizedTool) {
            "encryption" -> Column(Modifier.fillMaxSize().padding(inner).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("End-to-end encrypted", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Text("Messages and calls stay protected between the devices in this conversation. Security fingerprints are not exposed on the contact-info screen.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            "notifications" -> LazyColumn(Modifier.fillMaxSize().padding(inner)) { item { ChatNotificationSettings(model, preferences) } }
            "media" -> MediaLinksDocsPage(
                attachments = attachments,
                onOpen = model::openAttachment,
                modifier = Modifier.padding(inner)
            )
            "kept" -> {
                // Keeps the messages' own order and shows only those whose id is in the pinned
                // set; a pinned id with no loaded message is skipped.
                val pinned = messages.filter { it.id in preferences.pinnedMessageIds }
                LazyColumn(Modifier.fillMaxSize().padding(inner).padding(horizontal = 16.dp)) {
                    // With nothing pinned the placeholder is the only row, because items() over an
                    // empty list adds none. Message ids serve as keys, so they must be unique in
                    // the list.
                    if (pinned.isEmpty()) item { NoPinnedMessagesPlaceholder() }
                    items(pinned, key = { it.id }) { message ->
                        KeptMessageItem(message) { messageId ->
                            nav.navigate("chat?channelId=${Uri.encode(model.channelId)}&messageId=${Uri.encode(messageId)}")
                        }
                    }
                }
            }
            "disappearing" -> LazyColumn(Modifier.fillMaxSize().padding(inner)) {
                item { DisappearingHeader() }
                // One radio row per DestructTimer entry, in declaration order.
                items(DestructTimer.entries) { timer -> DestructTimerOption(timer, model, preferences) }
                item { DisappearingFooter() }
            }
            "lock" -> Column(Modifier.fillMaxSize().padding(inner)) {
                // This switch and the matching one on the privacy page both read and write
                // preferences.locked, so they always show the same value.
                SettingSwitchRow("Chat lock", "Lock and hide this chat on this device", preferences.locked) { enabled -> model.setLocked(enabled) }
                Text("When a protected message is blurred, double-tap it to reveal the original for 4 seconds.", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            "privacy" -> Column(Modifier.fillMaxSize().padding(inner)) {
                SettingSwitchRow("Advanced chat privacy", "Use the private conversation presentation for sensitive chats", preferences.privacyHidden) { enabled -> model.setPrivacyHidden(enabled) }
                SettingSwitchRow("Chat lock", "Require your AnonIncog lock to open this chat", preferences.locked) { enabled -> model.setLocked(enabled) }
            }
            else -> Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) { Text("No additional settings") }
        }
    }
}

/**
 * Lays out, from the top: a kind-count header, the total size, a divider, then one row per
 * non-view-once attachment.
 */
@Composable
private fun MediaLinksDocsPage(attachments: List<MessageAttachmentEntity>, onOpen: (String) -> Unit, modifier: Modifier = Modifier) {
    // View-once attachments are never listed; newest first.
    val items = attachments.filter { !it.viewOnce }.sortedByDescending { it.createdAt }
    // Negative sizes count as zero, so a bad size cannot reduce the total; for sizes 2048, -5 and
    // 1024 the total is 3072.
    val totalBytes = items.sumOf { it.sizeBytes.coerceAtLeast(0) }
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { MediaFilterHeader(items, onOpen) }
        item { MediaSummaryHeader(totalBytes) }
        item { MediaSectionDivider() }
        // Row keys must be unique, so two attachments with the same id would make the list throw.
        items(items, key = { "file-${it.id}" }) { item -> MediaAttachmentRow(item, onOpen) }
    }
}

@Composable
private fun SettingSwitchRow(title: String, subtitle: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    // Tapping the row and flipping the switch both call onChecked; the row passes the opposite of
    // checked, for example false when the switch is on.
    ListItem(headlineContent = { Text(title) }, supportingContent = { Text(subtitle) }, trailingContent = { Switch(checked, onChecked) }, modifier = Modifier.clickable { onChecked(!checked) })
}


/**
 * Uses the same MIME prefixes as mediaLabel, so a glyph always matches its kind label.
 */
internal fun attachmentGlyph(mime: String): String = when {
    mime.startsWith("image/") -> "▣"
    mime.startsWith("video/") -> "▶"
    mime.startsWith("audio/") -> "♪"
    else -> "▤"
}

internal fun sizeLabel(bytes: Long): String {
    // Negative input is shown as "0 B".
    val value = bytes.coerceAtLeast(0)
    return when {
        // Thresholds are powers of 1024, so 1023 gives "1023 B", 1536 gives "1.5 KB", and 1048576
        // gives "1.0 MB".
        value < 1024 -> "$value B"
        // Formatting follows the default locale, so the decimal mark can be a comma, as in "1,5
        // KB".
        value < 1024 * 1024 -> String.format(Locale.getDefault(), "%.1f KB", value / 1024.0)
        else -> String.format(Locale.getDefault(), "%.1f MB", value / (1024.0 * 1024.0))
    }
}

/** What kind of file a MIME type is, for labels; anything unmatched is a document. */
internal fun mediaLabel(mime: String): String = when {
    // Matching is by prefix only, so "image/png" and "image/heic" both count as Photo, and a blank
    // MIME type counts as Document.
    mime.startsWith("image/") -> "Photo"
    mime.startsWith("video/") -> "Video"
    mime.startsWith("audio/") -> "Audio"
    else -> "Document"
}

/** This chat's notification switch; muting also removes the notifications already shown. */
@Composable
internal fun ChatNotificationSettings(model: ChatViewModel, preferences: ChatPreferences) {
    // The row shows preferences.muted and passes each change to setMuted.
    Column {
        SettingSwitchRow("Mute notifications", "No alerts for new messages in this chat", preferences.muted) { muted ->
            model.setMuted(muted)
        }
        Text(
            "Sound, vibration and previews follow the app's notification settings.",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun NoPinnedMessagesPlaceholder() {
    // Vertical padding only, because the kept-messages list already supplies horizontal padding.
    Text(
        "No kept messages. Pin a message to keep it here.",
        modifier = Modifier.padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun DisappearingHeader() {
    // Leads the timer list.
    Text(
        "New messages you send in this chat disappear after the chosen time.",
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** One timer choice; picking it makes it this chat's default for new messages. */
@Composable
private fun DestructTimerOption(timer: DestructTimer, model: ChatViewModel, preferences: ChatPreferences) {
    // The row is selected when preferences.defaultTimer equals this timer. The radio button and
    // the row both call setDefaultTimer, so tapping anywhere on the row picks it.
    ListItem(
        headlineContent = { Text(timer.label) },
        leadingContent = { RadioButton(selected = preferences.defaultTimer == timer, onClick = { model.setDefaultTimer(timer) }) },
        modifier = Modifier.clickable { model.setDefaultTimer(timer) },
    )
}

@Composable
private fun DisappearingFooter() {
    // Closes the timer list.
    Text(
        "Messages already sent keep their timer. \"On read\" removes a message once it has been read.",
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Counts by kind, and a shortcut to the newest item; items are newest first. */
@Composable
private fun MediaFilterHeader(items: List<MessageAttachmentEntity>, onOpen: (String) -> Unit) {
    // The kinds keep the order in which they first appear, so with items newest first, [Photo,
    // Document, Photo] gives "Photo 2 · Document 1".
    val counts = items.groupingBy { mediaLabel(it.mimeType) }.eachCount()
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty list shows "No shared files" instead of an empty string.
        Text(
            if (counts.isEmpty()) "No shared files" else counts.entries.joinToString(" · ") { (kind, count) -> "$kind $count" },
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
        )
        // Takes the first item whose consumedAt is null; it is the newest only while the list is
        // sorted newest first. If every item has a consumedAt, no button is shown.
        val newest = items.firstOrNull { it.consumedAt == null }
        if (newest != null) TextButton(onClick = { onOpen(newest.id) }) { Text("Open latest") }
    }
}

@Composable
private fun MediaSummaryHeader(totalBytes: Long) {
    // Takes the total that MediaLinksDocsPage already clamped and summed, formatted by sizeLabel.
    Text(
        "Total ${sizeLabel(totalBytes)}",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun MediaSectionDivider() {
    // Separates the two summary headers from the file rows.
    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
}

/** One file; an opened view-once item can no longer be opened. */
@Composable
private fun MediaAttachmentRow(item: MessageAttachmentEntity, onOpen: (String) -> Unit) {
    // A blank display name falls back to the kind label, so a nameless PDF reads "Document". Rows
    // whose consumedAt is set stay visible but do not respond to taps.
    ListItem(
        headlineContent = { Text(item.displayName.ifBlank { mediaLabel(item.mimeType) }, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text("${mediaLabel(item.mimeType)} · ${sizeLabel(item.sizeBytes)}") },
        leadingContent = { Text(attachmentGlyph(item.mimeType), style = MaterialTheme.typography.titleLarge) },
        modifier = Modifier.clickable(enabled = item.consumedAt == null) { onOpen(item.id) },
    )
}
