package com.evterio.comm.feature.channels

import androidx.compose.runtime.MutableState
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.settings.ChatPreferences
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.InRangeContact

/**
 * The chats the list shows for a filter chip (ALL, UNREAD, GROUPS, ARCHIVED) and a search query.
 * Archived chats appear only under ARCHIVED; the query matches the shown title, ignoring case and
 * surrounding blanks. Pinned chats come first, then the most recent activity (creation time when
 * a chat has none).
 */
internal fun visibleChats(
    channels: List<Channel>,
    filter: String,
    query: String,
    preferences: (String) -> ChatPreferences,
    title: (Channel) -> String,
    latestActivity: Map<String, Long>,
): List<Channel> {
    val needle = query.trim()
    return channels
        .filter { channel ->
            val prefs = preferences(channel.id)
            when (filter) {
                "ARCHIVED" -> prefs.archived
                "UNREAD" -> !prefs.archived && channel.unread > 0
                "GROUPS" -> !prefs.archived && channel.type != ChannelType.Direct
                else -> !prefs.archived
            }
        }
        .filter { needle.isEmpty() || title(it).contains(needle, ignoreCase = true) }
        .sortedWith(
            compareByDescending<Channel> { preferences(it.id).pinnedChat }
                .thenByDescending { latestActivity[it.id] ?: it.createdAt },
        )
}

/**
 * Contacts offered under the chats while searching: any whose names or callsign
 * (ContactIdentity.searchText) hold the query, ignoring case, sorted by primary name. A blank
 * query offers none.
 */
internal fun matchingContacts(contacts: List<InRangeContact>, query: String): List<InRangeContact> {
    val needle = query.trim()
    if (needle.isEmpty()) return emptyList()
    return contacts
        .filter { ContactIdentity.searchText(it).contains(needle, ignoreCase = true) }
        .sortedBy { ContactIdentity.primary(it).lowercase() }
}

/** A direct chat shows the contact's name; groups and unknown contacts keep the chat name. */
internal fun contactTitleForChannel(contactById: Map<String, InRangeContact>, channel: Channel): String =
    channel.remoteContactId?.let(contactById::get)?.let(ContactIdentity::primary) ?: channel.name

/** Selecting a chat opens its action sheet. */
internal fun channelSelectAction(channel: Channel, selected: MutableState<Channel?>): () -> Unit = { selected.value = channel }

/** Opening a contact from search starts (or reopens) the direct chat with them. */
internal fun contactOpenAction(viewModel: ChannelsViewModel, contact: InRangeContact): () -> Unit = { viewModel.openContact(contact) }
