package com.evterio.comm.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.feature.people.PeopleViewModel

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
    // The whole widget is one lazy item; the favorites scroll inside it.
    item {
        // Editing mode and the settings target are state held by the caller, so this item only
        // raises them. The settings target is set to this widget's id.
        EditableHomeWidget(
            widget = widget,
            editing = homeEditing.value,
            dashboardState = dashboardState,
            onEditRequested = { homeEditing.value = true },
            onSettingsClick = { widgetSettings.value = widget },
            lockApp = securityVm::lockApp,
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                // With no favorites, a single icon opens the people route in place of an empty
                // row.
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
                        // Only the first eight favorites are shown. Compose requires lazy keys to
                        // be unique, so two favorites with the same id would throw.
                        items(favorites.take(8), key = { "favorite-${it.id}" }) { contact ->
                            FavoriteAvatar(
                                contact = contact,
                                knownChannels = directChats.value,
                                onClick = {
                                    nav.navigate(Routes.Chat) {
                                        // Entries above Home are popped, so back from the chat
                                        // returns to Home. The single-top flag stops a second Chat
                                        // entry if one is already on top.
                                        popUpTo(Routes.Home)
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
