package com.evterio.comm.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.feature.updates.ContactUpdate
import com.evterio.comm.feature.updates.StoryRingAvatar

/**
 * One contact's active Story on Home: the update a tap opens (the newest unseen one, else the
 * newest) and whether anything of theirs is still unseen.
 */
data class StoryEntry(
    val target: ContactUpdate,
    val contact: InRangeContact,
    val unseen: Boolean,
)

/**
 * Groups active updates into one entry per known contact, unseen authors first. Own updates and
 * authors who are not contacts are left out; the server lists newest first, so the first update
 * of an author is the newest.
 */
internal fun storyEntries(updates: List<ContactUpdate>, contacts: List<InRangeContact>): List<StoryEntry> {
    val byRemoteUser = contacts.filter { !it.remoteUserId.isNullOrBlank() }.associateBy { it.remoteUserId }
    return updates.filterNot { it.own }
        .groupBy { it.authorUserId }
        .mapNotNull { (author, stories) ->
            val contact = byRemoteUser[author] ?: return@mapNotNull null
            val firstUnseen = stories.firstOrNull { !it.seen }
            StoryEntry(firstUnseen ?: stories.first(), contact, firstUnseen != null)
        }
        .sortedByDescending { it.unseen }
}

/** A contact's Story disc; the ring is coloured while [unseen]. */
@Composable
internal fun StoryAvatar(contact: InRangeContact, unseen: Boolean, onClick: () -> Unit) {
    StoryRingAvatar(
        authorUserId = contact.remoteUserId?.takeIf { it.isNotBlank() },
        name = ContactIdentity.primary(contact),
        hasUnseen = unseen,
        storyCount = 0,
        isOwnStory = false,
        onClickAvatar = onClick,
    )
}

/** The user's own Story disc, with the add button. */
@Composable
internal fun OwnStoryAvatar(
    ownUserId: String?,
    ownName: String,
    hasOwnStory: Boolean,
    onOpen: () -> Unit,
    onAdd: () -> Unit,
) {
    StoryRingAvatar(
        authorUserId = ownUserId?.takeIf { it.isNotBlank() },
        name = ownName,
        hasUnseen = hasOwnStory,
        storyCount = 0,
        isOwnStory = true,
        onClickAvatar = onOpen,
        onAddStory = onAdd,
    )
}

/** The own disc at the head of the Stories widget row. */
@Composable
internal fun LazyItemScope.yourStoryWidget(
    ownUpdates: List<ContactUpdate>,
    nav: NavController,
    identity: State<LocalIdentity?>,
) {
    OwnStoryAvatarItem(ownUpdates, nav, identity)(this)
}

/** The own disc at the head of the Timeline card, which only shows once an identity exists. */
@Composable
internal fun LazyItemScope.YourStoryRail(
    ownUpdates: List<ContactUpdate>,
    nav: NavController,
    identity: LocalIdentity,
) {
    OwnStoryItem(ownUpdates, nav, rememberUpdatedState(identity))(this)
}

/** Marks a contact's Story seen and opens it. */
internal fun storyClick(vm: HomeViewModel, entry: StoryEntry, nav: NavController) {
    MarkStorySeen(vm, entry, nav).invoke()
}

/**
 * The user's own Stories with the contacts' Stories beneath them. The values are read through
 * lambdas so this block recomposes on its own when they change.
 */
@Composable
internal fun MyUpdatesPreview(
    identity: () -> LocalIdentity?,
    updates: () -> List<ContactUpdate>,
    onOpenUpdates: () -> Unit,
    contactStories: List<StoryEntry>,
    onOpenContactStories: (contactId: String, storyIndex: Int) -> Unit,
    onAddUpdate: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val own = updates()
        val latest = own.firstOrNull()
        Text(
            latest?.body?.takeIf { it.isNotBlank() } ?: "${ContactIdentity.self(identity())}: no active Story",
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
        )
        TextButton(onClick = if (own.isEmpty()) onAddUpdate else onOpenUpdates) {
            Text(if (own.isEmpty()) "ADD STORY" else "MY STORIES (${own.size})")
        }
        if (contactStories.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                itemsIndexed(contactStories, key = { _, entry -> "preview-${entry.target.id}" }) { index, entry ->
                    StoryAvatar(entry.contact, entry.unseen) { onOpenContactStories(entry.contact.id, index) }
                }
            }
        }
    }
}

/**
 * The route strings Home navigates to. The updates screen has one entry point, so the contact
 * path opens it; its arguments only say where the tap came from.
 */
internal object Routes {
    const val Home = "home"
    const val Chat = "chat"
    const val Updates = "updates"
    const val Care = "care"

    @Suppress("UNUSED_PARAMETER")
    fun contactUpdatesPath(contactId: String, storyIndex: Int): String = Updates
}
