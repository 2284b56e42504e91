/*
 * Renders one cell of a horizontal contact list, looked up by index in items. ContactItemContent
 * draws a 52dp avatar, plus the contact's name when dashboardState.showFavoriteNames is set. A tap
 * on it opens the existing direct chat with that contact, or asks peopleVm to start one.
 * CompactContactItemContent always shows the name under a 46dp avatar and passes every tap to
 * onContact. Both classes index into items directly, so callers must pass an index inside the
 * list.
 */
package com.evterio.comm.feature.home

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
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

private class ContactItemContent(
    private val items: List<InRangeContact>,
    private val dashboardState: HomeDashboardState,
    private val directChats: State<List<Channel>>,
    private val nav: NavController,
    private val peopleVm: PeopleViewModel
) {

    @Composable
    fun Content(index: Int) {
        // An index outside items throws IndexOutOfBoundsException here.
        val contact = items[index]
        val label = ContactIdentity.primary(contact)

        // The cell is 72dp wide when names are shown and 56dp when not, both wider than the 52dp
        // avatar.
        Column(
            modifier = Modifier
                .width(if (dashboardState.showFavoriteNames) 72.dp else 56.dp)
                .clickable {
                    // Open the existing direct chat with this contact, or start a new one
                    val directChat = directChats.value
                        .firstOrNull { it.remoteContactId == contact.id }
                    // directChats.value is read when the tap happens, not when the cell is
                    // composed, so the latest channel list is searched; the first channel whose
                    // remoteContactId equals contact.id wins.
                    if (directChat != null) {
                        // Uri.encode escapes the channel id, so characters such as & or ? in it
                        // cannot break the route's query string.
                        nav.navigate("chat?channelId=${Uri.encode(directChat.id)}")
                    } else {
                        // When no direct chat matches, this branch itself navigates nowhere and
                        // leaves the rest to startDirect.
                        peopleVm.startDirect(contact)
                    }
                },
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null or blank remoteUserId becomes a null seed, so the avatar has only label to
            // draw from.
            ProfileAvatar(
                seed = contact.remoteUserId?.takeIf { id -> id.isNotBlank() },
                fallbackLabel = label,
                modifier = Modifier.size(52.dp)
            )
            // The name is drawn only in the wider 72dp layout; the 56dp cell shows the avatar
            // alone.
            if (dashboardState.showFavoriteNames) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * The compact 62dp contact cell; unlike [ContactItemContent] it leaves what a tap does to
 * onContact.
 */
internal class CompactContactItemContent(
    private val items: List<InRangeContact>,
    private val onContact: (InRangeContact) -> Unit,
) {

    @Composable
    fun LazyItemScope.Item(index: Int) {
        val contact = items[index]
        val displayName = ContactIdentity.primary(contact)
        Column(
            modifier = Modifier
                .width(62.dp)
                .clickable { onContact(contact) },
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The avatar has its own clickable, which also calls onContact, so taps on the avatar
            // and on the rest of the cell reach the same callback.
            ProfileAvatar(
                seed = contact.remoteUserId?.takeIf { it.isNotBlank() },
                fallbackLabel = displayName,
                modifier = Modifier
                    .size(46.dp)
                    .clickable { onContact(contact) },
                false,
            )
            Text(
                text = displayName,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
