/*
 * Renders the header content of a lazy chat list: a title row with navigation actions, pairing and
 * gym-date entry points, a search field and a horizontally scrolling row of filter chips. It keeps
 * no state of its own, because the search text and the selected filter key live in MutableState
 * objects owned by the caller, who sees every write made here. Each navigation goes through the
 * given NavController with a fixed route string, except add-contact, whose route is passed in. The
 * tactical flag switches chip labels to upper case and chip colours and borders to TacticalColors.
 */
package com.evterio.comm.feature.channels

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.evterio.comm.core.design.TacticalColors
import com.evterio.comm.core.ui.AppLockLogoButton
import com.evterio.comm.core.ui.CommsScreenTitle
import com.evterio.comm.feature.gymdates.GymDatesInbox
import com.evterio.comm.feature.gymdates.GymDatesViewModel
import com.evterio.comm.feature.people.PairingEntryPoints

/** Header item of the chat list: title row with actions, pairing and gym-date prompts, search field and filter chips. */
@Composable
internal fun LazyItemScope.ChannelsScreenItem(
    nav: NavController,
    gymVm: GymDatesViewModel,
    query: MutableState<String>,
    tactical: Boolean,
    addContactRoute: String,
    chatFilter: MutableState<String>,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppLockLogoButton()
        Spacer(Modifier.size(4.dp))
        CommsScreenTitle("CHATS")
        // The weighted spacer takes all leftover width, pushing the action buttons to the row's
        // end.
        Spacer(Modifier.weight(1f))
        // Click lambdas are remembered per nav, so recompositions reuse one instance until the
        // controller changes.
        val onAiChat = remember(nav) { { nav.navigate("aiChat") } }
        IconButton(onClick = onAiChat, modifier = Modifier.size(40.dp), content = {
            Icon(Icons.Rounded.AutoAwesome, contentDescription = "Ask Claude", Modifier.size(21.dp))
        })
        // Keyed on addContactRoute too, so a new route yields a new lambda instead of navigating
        // to the old one.
        val onAddContact = remember(nav, addContactRoute) { { nav.navigate(addContactRoute) } }
        IconButton(onClick = onAddContact, modifier = Modifier.size(40.dp), content = {
            Icon(Icons.Rounded.PersonAdd, contentDescription = "Add contact", Modifier.size(22.dp))
        })
        val onCreateGroup = remember(nav) { { nav.navigate("createGroup") } }
        val onPeople = remember(nav) { { nav.navigate("people") } }
        val onSettings = remember(nav) { { nav.navigate("settings") } }
        ChatListOverflowMenu(
            onCreateGroup,
            onPeople,
            onSettings,
        )
    }

    PairingEntryPoints(nav)
    GymDatesInbox(gymVm, remember(nav) { { nav.navigate("gym_dates") } })

    Spacer(Modifier.height(2.dp))
    // The setter is remembered on the query state object and writes typed text straight into it.
    CompactSearchField(
        query.value,
        remember(query) { { query.value = it } },
        "Search chats or contacts",
    )
    Spacer(Modifier.height(8.dp))
    // Horizontal scrolling lets the chips overflow the screen width rather than wrap.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        // Keys are identical in both modes and only labels differ, so toggling tactical keeps the
        // current selection; for example "ARCHIVED" shows as "ARCHIVE" or "Archive".
        val filters = if (tactical) listOf("ALL" to "ALL CHATS", "UNREAD" to "UNREAD", "GROUPS" to "GROUPS", "ARCHIVED" to "ARCHIVE") else listOf("ALL" to "All", "UNREAD" to "Unread", "GROUPS" to "Groups", "ARCHIVED" to "Archive")
        filters.forEach { (key, label) ->
            val selected = chatFilter.value == key
            // remember inside forEach is tracked by position; the list always has four entries, so
            // each chip keeps its own lambda.
            val onChipClick = remember(chatFilter, key) { { chatFilter.value = key } }
            FilterChip(
                selected = selected,
                onClick = onChipClick,
                label = { Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Clip) },
                modifier = Modifier.height(32.dp),
                shape = RoundedCornerShape(18.dp),
                colors = if (tactical) FilterChipDefaults.filterChipColors(containerColor = Color.Transparent, labelColor = TacticalColors.textPrimary, selectedContainerColor = TacticalColors.surfaceSelected, selectedLabelColor = TacticalColors.textPrimary, selectedLeadingIconColor = TacticalColors.oliveBright) else FilterChipDefaults.filterChipColors(),
                border = if (tactical) FilterChipDefaults.filterChipBorder(enabled = true, selected = chatFilter.value == key, borderColor = TacticalColors.border, selectedBorderColor = TacticalColors.oliveDark, borderWidth = 1.dp, selectedBorderWidth = 1.dp) else FilterChipDefaults.filterChipBorder(enabled = true, selected = chatFilter.value == key),
            )
        }
    }
    Spacer(Modifier.height(5.dp))
}
