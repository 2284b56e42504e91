/*
 * Builds a timeline card for the home screen: a header with an Open button, then a horizontal rail
 * with the user's own story first and one avatar per contact story after it. The lambda reads only
 * the values it is given, plus the identity State, and it routes every tap through the
 * NavController or the view model.
 */
package com.evterio.comm.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.evterio.comm.core.design.Neon
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.feature.updates.ContactUpdate

/**
 * Returns a composable lambda instead of drawing, so the card appears only where the caller
 * invokes the result.
 */
@Composable
internal fun StoryCard(
    identity: State<LocalIdentity>,
    ownUpdates: List<ContactUpdate>,
    contactStories: List<StoryEntry>,
    nav: NavController,
    vm: HomeViewModel,
) = @Composable {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight of 1f lets the title take the leftover width, which pushes the Open
                // button to the far end.
                Text(
                    "TIMELINE",
                    Modifier.weight(1f),
                    color = Neon,
                    style = MaterialTheme.typography.titleMedium,
                )
                TextButton(onClick = { nav.navigate("updates") }) {
                    Text("Open")
                }
            }
            LazyRow(
                Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item(key = "your-story") {
                    // Reading identity.value inside composition subscribes this item to the State,
                    // so the rail redraws when the identity changes.
                    YourStoryRail(ownUpdates, nav, identity.value)
                }
                // Keys must be unique in the LazyRow, so two entries with the same target id would
                // make Compose throw. The prefix keeps these keys apart from "your-story".
                items(contactStories, key = { "story-avatar-${it.target.id}" }) { entry ->
                    StoryAvatar(
                        entry.contact,
                        entry.unseen,
                        onClick = { if (entry.unseen) storyClick(vm, entry, nav) else nav.navigate("updates") },
                    )
                }
            }
        }
    }
}
