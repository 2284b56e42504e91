package com.evterio.comm.feature.channels

import android.net.Uri
import android.text.format.DateUtils
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.core.design.CanonicalAvatar
import com.evterio.comm.core.design.LocalTacticalMode
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.profile.ProfileAvatar
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.feature.gymdates.GymDatesViewModel
import com.evterio.comm.feature.updates.UpdatesViewModel

/** Icons of the chat screens that have no home in the default icon set. */
internal object CommIcons {
    val NotificationsOff: ImageVector get() = Icons.Filled.NotificationsOff
}

/**
 * The chat list: header, sync state, the chats for the chosen filter and search, and while
 * searching the contacts to start a chat with. A long press on a chat opens its actions.
 */
@Composable
fun ChannelsScreen(
    nav: NavController,
    vm: ChannelsViewModel = hiltViewModel(),
    gymVm: GymDatesViewModel = hiltViewModel(),
    updatesVm: UpdatesViewModel = hiltViewModel(),
) {
    val channels by vm.channels.collectAsState()
    val contacts by vm.contacts.collectAsState()
    val showMessagePreviews = vm.showMessagePreviews.collectAsState()
    val latestActivityByChannel = vm.latestActivityByChannel.collectAsState()
    val latestMessagePreviewByChannel = vm.latestMessagePreviewByChannel.collectAsState()
    val syncState by vm.syncState.collectAsState()
    val openedChannel by vm.openedChannel.collectAsState()
    val openingContactId = vm.openingContactId.collectAsState()
    val searchError by vm.searchError.collectAsState()
    // Preferences are read per chat; a new revision makes the list read them again.
    val revision by vm.preferenceRevision.collectAsState()
    val updates by updatesVm.updates.collectAsState()
    val query = rememberSaveable { mutableStateOf("") }
    val chatFilter = rememberSaveable { mutableStateOf("ALL") }
    val selected = remember { mutableStateOf<Channel?>(null) }

    LaunchedEffect(openedChannel) {
        val id = openedChannel ?: return@LaunchedEffect
        vm.consumeOpenedChannel()
        nav.navigate("chat?channelId=${Uri.encode(id)}")
    }

    val contactById = remember(contacts) { contacts.associateBy { it.id } }
    // The newest unseen Story of each author rings their chat's avatar.
    val activeStoryByRemoteUserId = remember(updates) {
        updates.filter { !it.own && !it.seen }.groupBy { it.authorUserId }.mapValues { it.value.first() }
    }
    val shown = remember(channels, chatFilter.value, query.value, revision, latestActivityByChannel.value, contactById) {
        visibleChats(
            channels,
            chatFilter.value,
            query.value,
            vm::preferences,
            { contactTitleForChannel(contactById, it) },
            latestActivityByChannel.value,
        )
    }
    val contactMatches = remember(contacts, query.value) { matchingContacts(contacts, query.value) }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        item { ChannelsScreenItem(nav, gymVm, query, LocalTacticalMode.current, "people?add=true", chatFilter) }
        item {
            when (val sync = syncState) {
                ConversationSyncState.Syncing -> LinearProgressIndicator(Modifier.fillMaxWidth())
                ConversationSyncState.Offline -> SyncNotice("Offline · showing saved chats", ChannelsRefreshChats(vm))
                is ConversationSyncState.Error -> SyncNotice(sync.message, ChannelsRefreshChats(vm))
                else -> Unit
            }
        }
        if (shown.isEmpty()) {
            item {
                Text(
                    if (query.value.isBlank()) "No chats here yet" else "No chats match",
                    Modifier.padding(vertical = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        items(
            count = shown.size,
            key = ChannelKeyAdapter({ "chat-${it.id}" }, shown),
            contentType = ChannelContentTypeAdapter({ "chat" }, shown),
        ) { index ->
            ChannelItemContent(
                shown, nav, vm, contactById, activeStoryByRemoteUserId,
                latestActivityByChannel, showMessagePreviews, latestMessagePreviewByChannel, selected,
            )(this, index)
        }
        if (contactMatches.isNotEmpty()) {
            item { Text("CONTACTS", Modifier.padding(top = 10.dp), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary) }
            items(
                count = contactMatches.size,
                key = ContactKeyAdapter({ "contact-${it.id}" }, contactMatches),
                contentType = ContactContentTypeAdapter({ "contact" }, contactMatches),
            ) { index -> ContactItemContent(contactMatches, vm, openingContactId)(this, index) }
        }
        searchError?.let { error ->
            item { SyncNotice(error, vm::consumeSearchError, action = "DISMISS") }
        }
    }

    selected.value?.let { channel -> ChannelActionsDialog(channel, vm, nav) { selected.value = null } }
}

@Composable
private fun SyncNotice(text: String, onAction: () -> Unit, action: String = "RETRY") {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = onAction) { Text(action) }
    }
}

/**
 * One chat row: avatar (ringed while the contact has an unseen Story, which a tap on it opens),
 * title, last activity, preview, and the pinned, muted, locked and unread marks.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChannelItem(
    navController: NavController,
    viewModel: ChannelsViewModel,
    channel: Channel,
    title: String,
    contact: InRangeContact?,
    storyUpdateId: String?,
    latestActivityAt: Long,
    showMessagePreviews: Boolean,
    latestMessagePreview: String,
    onSelect: () -> Unit,
) {
    // Read again on each preference revision, so a pin, mute or lock redraws the row.
    val prefs = viewModel.preferenceRevision.collectAsState().value.let { viewModel.preferences(channel.id) }
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = { navController.navigate("chat?channelId=${Uri.encode(channel.id)}") },
                onLongClick = onSelect,
            )
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val ring = if (storyUpdateId != null) {
            Modifier
                .border(2.dp, MaterialTheme.colorScheme.primary, CircleShape)
                .padding(3.dp)
                .clickable { navController.navigate("updates?updateId=${Uri.encode(storyUpdateId)}") }
        } else {
            Modifier
        }
        Box(ring) {
            if (contact != null) {
                ProfileAvatar(contact.remoteUserId?.takeIf { it.isNotBlank() }, title, Modifier.size(46.dp), clickable = false)
            } else {
                CanonicalAvatar(null, title, 46.dp)
            }
        }
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    DateUtils.getRelativeTimeSpanString(latestActivityAt).toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // A locked chat never shows its last message in the list.
                val preview = when {
                    prefs.locked -> "Locked chat"
                    showMessagePreviews -> latestMessagePreview
                    else -> ""
                }
                Text(
                    preview,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (prefs.pinnedChat) Icon(Icons.Filled.PushPin, "Pinned", Modifier.size(14.dp))
                if (prefs.muted) Icon(CommIcons.NotificationsOff, "Muted", Modifier.size(14.dp))
                if (prefs.locked) Icon(Icons.Filled.Lock, "Locked", Modifier.size(14.dp))
                if (channel.unread > 0) Badge { Text(channel.unread.coerceAtMost(99).toString()) }
            }
        }
    }
}

/** Pin, mute, archive, lock, group details and delete for one chat. */
@Composable
private fun ChannelActionsDialog(channel: Channel, vm: ChannelsViewModel, nav: NavController, onDismiss: () -> Unit) {
    val prefs = vm.preferences(channel.id)
    var confirmDelete by remember(channel.id) { mutableStateOf(false) }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { Button(onClick = { vm.delete(channel.id); onDismiss() }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
            title = { Text("Delete chat?") },
            text = { Text("The chat is removed from this device and hidden for you.") },
        )
        return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text(channel.name) },
        text = {
            Column {
                TextButton(onClick = { vm.togglePin(channel.id); onDismiss() }) { Text(if (prefs.pinnedChat) "Unpin" else "Pin") }
                TextButton(onClick = { vm.toggleMute(channel.id); onDismiss() }) { Text(if (prefs.muted) "Unmute" else "Mute") }
                TextButton(onClick = { vm.toggleArchive(channel.id); onDismiss() }) { Text(if (prefs.archived) "Unarchive" else "Archive") }
                TextButton(onClick = { vm.toggleLock(channel.id); onDismiss() }) { Text(if (prefs.locked) "Unlock" else "Lock") }
                if (channel.type != ChannelType.Direct) {
                    TextButton(onClick = { onDismiss(); nav.navigate("group/${Uri.encode(channel.id)}") }) { Text("Group details") }
                }
                TextButton(onClick = { confirmDelete = true }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/** The header's menu: create a group, people, settings. */
@Composable
internal fun ChatListOverflowMenu(onCreateGroup: () -> Unit, onPeople: () -> Unit, onSettings: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }, modifier = Modifier.size(40.dp)) { Icon(Icons.Filled.MoreVert, "More") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("New group") }, onClick = { open = false; onCreateGroup() })
            DropdownMenuItem(text = { Text("People") }, onClick = { open = false; onPeople() })
            DropdownMenuItem(text = { Text("Settings") }, onClick = { open = false; onSettings() })
        }
    }
}

@Composable
internal fun CompactSearchField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyMedium,
    )
}

/** A contact found by the search; a spinner replaces the arrow while their chat opens. */
@Composable
internal fun ContactSearchRow(contact: InRangeContact, opening: Boolean, onClick: () -> Unit) {
    val name = ContactIdentity.primary(contact)
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !opening, onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProfileAvatar(contact.remoteUserId?.takeIf { it.isNotBlank() }, name, Modifier.size(40.dp), clickable = false)
        Text(name, Modifier.weight(1f).padding(start = 10.dp), style = MaterialTheme.typography.bodyLarge)
        if (opening) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    }
}
