/*
 * Builds home-screen widget entries for a lazy list, each wrapped in EditableHomeWidget. That
 * wrapper receives the shared editing flag and dashboard state, plus callbacks that set
 * homeEditing to true, store the widget in widgetSettings, or call securityVm.lockApp. The
 * favorites entry is an extension that adds one item to a LazyListScope. The stories and body
 * entries are classes that hold their inputs and compose only when invoked inside a lazy item
 * scope. Editing and settings selection live in MutableState objects owned by the caller, so a
 * write from any widget's callback is seen by every reader of the same state.
 */
package com.evterio.comm.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.feature.people.PeopleViewModel
import com.evterio.comm.feature.updates.ContactUpdate

/**
 * Favorites widget: a shortcut to the people screen when there are no favorites,
 * otherwise a row with up to eight favorite contacts.
 */
@Suppress("FunctionName")
internal fun LazyListScope.HomeWidgetItem(
    widget: HomeWidgetId,
    dashboardState: HomeDashboardState,
    homeEditing: MutableState<Boolean>,
    securityVm: HomeSecurityViewModel,
    widgetSettings: MutableState<HomeWidgetId?>,
    favorites: List<InRangeContact>,
    directChats: State<List<Channel>>,
    nav: NavController,
    peopleVm: PeopleViewModel,
) {
    // No key is given, so this entry is identified by its position in the list.
    item {
        EditableHomeWidget(
            widget = widget,
            editing = homeEditing.value,
            dashboardState = dashboardState,
            onBeginEdit = { homeEditing.value = true },
            onSettings = { widgetSettings.value = widget },
            onLock = securityVm::lockApp,
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                // With no favorites, a single icon button opens the "people" route; the icon has a
                // null content description.
                if (favorites.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        IconButton(onClick = { nav.navigate("people") }) {
                            Icon(Icons.Default.AccountCircle, null)
                        }
                    }
                } else {
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Only the first eight favorites are shown. Keys must be unique within the
                        // row, so two favorites with the same id would make the lazy row throw.
                        items(favorites.take(8), key = { "favorite-${it.id}" }) { contact ->
                            FavoriteAvatar(
                                contact = contact,
                                knownChannels = directChats.value,
                                onClick = {
                                    nav.navigate(Routes.Chat) {
                                        // popUpTo without inclusive keeps Home on the back stack
                                        // and removes everything above it, so Back from the chat
                                        // returns to Home.
                                        popUpTo(Routes.Home)
                                        // If Chat is already on top after popping, it is reused
                                        // instead of pushed again. resolveDirectChannel runs after
                                        // navigation has been requested, using the channel list
                                        // current at click time.
                                        launchSingleTop = true
                                    }
                                    resolveDirectChannel(
                                        contact,
                                        directChats.value,
                                        nav,
                                        peopleVm,
                                    )
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Lazy-list widget row showing the own story widget followed by up to ten contact stories. */
internal class StoriesWidgetItem(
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
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The class implements the composable function type, so an instance can be passed wherever a
     * composable taking a LazyItemScope is expected; its inputs are captured at construction.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        EditableHomeWidget(
            widget = widget,
            editing = homeEditing.value,
            dashboardState = dashboardState,
            onBeginEdit = { homeEditing.value = true },
            onSettings = { widgetSettings.value = widget },
            onLock = securityVm::lockApp,
        ) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The own-story entry always comes first, under a fixed key that cannot collide
                // with the prefixed contact keys.
                item(key = "your-story-widget") { yourStoryWidget(ownUpdates, nav, identity) }
                // At most ten contact stories are shown. Each is keyed by entry.target.id while
                // the avatar displays entry.contact, so target ids must be unique across the first
                // ten entries.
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

/**
 * Lazy list item that shows [widget] as an editable home widget.
 *
 * Reads [homeEditing] state inside this item's composition scope.
 */
internal class WidgetBodyItem(
    private val widget: HomeWidgetId,
    private val dashboardState: HomeDashboardState,
    private val homeEditing: MutableState<Boolean>,
    private val securityVm: HomeSecurityViewModel,
    private val widgetSettings: MutableState<HomeWidgetId?>,
) {

    /**
     * invoke is a member extension, so a caller needs both a WidgetBodyItem and a LazyItemScope as
     * receivers to call it.
     */
    @Composable
    fun LazyItemScope.invoke() {
        // Reading the flag here subscribes this item's composition to it, so toggling edit mode
        // recomposes this item.
        val editing = homeEditing.value
        // Keyed on the state object, the same lambda instance survives recompositions as long as
        // the same MutableState is passed in.
        val onEnterEditMode = remember(homeEditing) { { homeEditing.value = true } }
        val onOpenWidgetSettings =
            remember(widget.ordinal) { { widgetSettings.value = widget } }
        // The bound reference is cached per view-model instance and recreated if a different
        // securityVm arrives.
        val lockAppAction = remember(securityVm) { securityVm::lockApp }

        EditableHomeWidget(
            widget = widget,
            editing = editing,
            dashboardState = dashboardState,
            onBeginEdit = onEnterEditMode,
            onSettings = onOpenWidgetSettings,
            onLock = lockAppAction,
        ) {
            // Every widget id gets the same StaticWidgetContent body here.
            StaticWidgetContent()
        }
    }
}
