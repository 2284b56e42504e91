package com.evterio.comm.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.feature.updates.ContactUpdate

/** Lazy-list widget row showing the own story widget followed by up to ten contact stories. */
internal class HomeWidgetItem(
    private val widget: HomeWidgetId,
    private val dashboardState: HomeDashboardState,
    private val homeEditing: MutableState<Boolean>,
    private val securityVm: HomeSecurityViewModel,
    private val widgetSettings: MutableState<HomeWidgetId?>,
    private val identity: State<LocalIdentity?>,
    private val ownUpdates: List<ContactUpdate>,
    private val nav: NavController,
    private val contactStories: List<StoryEntry>,
    private val vm: HomeViewModel,
) : @Composable (LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reading homeEditing.value here makes this item recompose when edit mode toggles. onEdit
        // only ever turns edit mode on.
        EditableHomeWidget(
            widget = widget,
            isEditing = homeEditing.value,
            state = dashboardState,
            onEdit = { homeEditing.value = true },
            onSettings = { widgetSettings.value = widget },
            onLock = securityVm::lockApp,
        ) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The fixed key keeps the own story widget first and preserves its state while the
                // contact stories change.
                item(key = "your-story-widget") { yourStoryWidget(ownUpdates, nav, identity) }
                // Only the first ten contact stories are shown, and an empty list leaves just the
                // own widget. Keys come from the target id, so two entries with the same target
                // would give duplicate keys, which LazyRow rejects.
                items(
                    items = contactStories.take(10),
                    key = { "friend-story-${it.target.id}" },
                ) { entry ->
                    StoryAvatar(
                        contact = entry.contact,
                        unseen = entry.unseen,
                        onClick = { storyClick(vm, entry, nav) },
                    )
                }
            }
        }
    }
}
