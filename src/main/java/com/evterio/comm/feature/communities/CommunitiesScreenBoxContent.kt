/*
 * Renders the communities screen as one lazy column inside a box, reading the UI state through
 * State.value so that changes trigger recomposition. The column can show a loading row or an empty
 * prompt, then one clickable row per community, then an optional error line. A row click navigates
 * to that community's route through the shared NavController. The empty prompt only sets the
 * shared createOpen flag, leaving the dialog itself to whoever observes that flag.
 */
package com.evterio.comm.feature.communities

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.evterio.comm.core.design.CanonicalAvatar
import com.evterio.comm.data.remote.CommunitySummarySnapshot

/**
 * Implementing the composable function type lets an instance be handed straight to a box as its
 * content lambda, with the padding, state, navigation and dialog flag captured at construction.
 */
private class CommunitiesScreenBoxContent(
    private val padding: PaddingValues,
    private val state: State<CommunitiesUiState>,
    private val nav: NavController,
    private val createOpen: MutableState<Boolean>,
    ) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(pullToRefreshBox: BoxScope) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .navigationBarsPadding()
                .padding(horizontal = 12.dp),
            contentPadding = PaddingValues(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The loading text shows only while loading with nothing cached, so a refresh over an
            // existing list keeps the rows visible instead of replacing them with the loading
            // text.
            if (state.value.loading && state.value.communities.isEmpty()) {
                item(content = loadingCommunitiesContent())
            }

            // This condition is the exact opposite of the loading check on the loading flag, with
            // the same empty-list requirement, so at most one of the two placeholder rows appears
            // in any recomposition.
            if (!state.value.loading && state.value.communities.isEmpty()) {
                item(content = communitiesEmptyContent(createOpen))
            }

            // Keying by communityId keeps each row's identity and scroll position across
            // refreshes, and the ids must be unique within the list for the lazy column to accept
            // them.
            items(state.value.communities, key = { it.communityId }) { community ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = communityClickAction(nav, community))
                        .padding(horizontal = 4.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The avatar URL comes from a separate map keyed by community id, and a
                    // community with no entry passes null.
                    CanonicalAvatar(
                        avatarUrl = state.value.communityAvatarUrls[community.communityId],
                        label = community.name,
                        size = 44.dp,
                    )
                    // weight(1f) gives the text column whatever width the avatar leaves, which
                    // gives the single-line texts a bounded width for the ellipsis.
                    Column(
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(
                            text = community.name,
                            style = MaterialTheme.typography.bodyLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A blank description drops the middle line entirely, so rows can differ
                        // in height.
                        if (community.description.isNotBlank()) {
                            Text(
                                text = community.description,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // With groupCount 3, memberCount 12 and role "admin", the line reads "3
                        // groups · 12 members · Admin", with only the role's first character
                        // uppercased.
                        Text(
                            text = "${community.groupCount} groups · ${community.memberCount} members · ${
                                community.currentUserRole.replaceFirstChar { it.uppercase() }
                            }",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The divider sits inside each item block, so it follows every community row,
                // including the last.
                HorizontalDivider()
            }

            // The error row is added after the rows and independently of the other placeholders,
            // so it can appear below stale data, the empty prompt or the loading text.
            state.value.error?.let { err ->
                item(content = communitiesErrorContent(err))
            }
        }
    }
}

// The row shown while the first list load runs.
private fun loadingCommunitiesContent(): @Composable LazyItemScope.() -> Unit = {
    Text(
        "Loading communities…",
        modifier = Modifier.padding(vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

// The empty list offers the same create dialog as the top bar's add button.
private fun communitiesEmptyContent(createOpen: MutableState<Boolean>): @Composable LazyItemScope.() -> Unit = {
    Column(Modifier.padding(vertical = 12.dp)) {
        Text("No communities yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(onClick = { createOpen.value = true }) { Text("Create a community") }
    }
}

// The id is URI-encoded so it stays within the one route segment.
private fun communityClickAction(nav: NavController, community: CommunitySummarySnapshot): () -> Unit = {
    nav.navigate("community/${Uri.encode(community.communityId)}")
}

/**
 * The error string is shown as given, in the theme's error colour and a smaller body style.
 */
private fun communitiesErrorContent(error: String): @Composable LazyItemScope.() -> Unit = {
    Text(
        error,
        modifier = Modifier.padding(vertical = 8.dp),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}
