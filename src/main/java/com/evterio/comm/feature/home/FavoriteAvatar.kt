package com.evterio.comm.feature.home

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.profile.ProfileAvatar
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.feature.people.PeopleViewModel

/**
 * One favourite in the Favorites widget: avatar, name, and the unread count of the direct chat
 * with them when [knownChannels] holds one.
 */
@Composable
internal fun FavoriteAvatar(
    contact: InRangeContact,
    knownChannels: List<Channel>,
    onClick: () -> Unit,
) {
    val label = ContactIdentity.primary(contact)
    val unread = knownChannels.firstOrNull { it.remoteContactId == contact.id }?.unread ?: 0
    Column(
        Modifier.width(64.dp).clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            // The cell's own click opens the chat, so the avatar's preview is turned off.
            ProfileAvatar(contact.remoteUserId?.takeIf { it.isNotBlank() }, label, Modifier.size(52.dp), clickable = false)
            if (unread > 0) Badge(Modifier.align(Alignment.TopEnd)) { Text(unread.coerceAtMost(99).toString()) }
        }
        Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Opens the direct chat with [contact]: an existing one by its id, otherwise through
 * startDirect, which reports the new chat on PeopleViewModel.openedChannel.
 */
internal fun resolveDirectChannel(
    contact: InRangeContact,
    directChats: List<Channel>,
    nav: NavController,
    peopleVm: PeopleViewModel,
) {
    val existing = directChats.firstOrNull { it.remoteContactId == contact.id }
    if (existing != null) {
        nav.navigate("chat?channelId=${Uri.encode(existing.id)}")
    } else {
        peopleVm.startDirect(contact)
    }
}
