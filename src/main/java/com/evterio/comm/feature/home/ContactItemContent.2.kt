package com.evterio.comm.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.profile.ProfileAvatar
import com.evterio.comm.domain.model.InRangeContact

private class ContactItemContent(
    private val items: List<InRangeContact>,
    private val onContact: (InRangeContact) -> Unit,
) {

    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Index comes from the list scope and must stay within items.
        val contact = items[index]
        // One primary name feeds both the avatar and the label below.
        val displayName = ContactIdentity.primary(contact)
        Column(
            modifier = Modifier
                .width(62.dp)
                .clickable { onContact(contact) },
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A blank remote user id is passed as null, like a missing one. A tap on the avatar is
            // handled by its own clickable, so onContact still runs once.
            ProfileAvatar(
                userId = contact.remoteUserId?.takeIf { it.isNotBlank() },
                displayName = displayName,
                modifier = Modifier
                    .size(46.dp)
                    .clickable { onContact(contact) },
                false,
            )
            // One line with an ellipsis keeps long names inside the 62dp column.
            Text(
                text = displayName,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
