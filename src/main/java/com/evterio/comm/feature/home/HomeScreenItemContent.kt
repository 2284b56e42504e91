/*
 * Renders one home-list entry: a profile card for the local identity, wrapped in
 * EditableHomeWidget chrome. The chrome gets the current editing flag and callbacks that write
 * shared MutableState (turning editing on, or selecting this widget for settings), plus the
 * security view model's lockApp. The card reads identityState on each composition and derives an
 * avatar name, a title and a callsign line, each with its own fallback text. Taps navigate to the
 * "profile" or "identity" routes, or set addContactSheet to true for whatever observes that state.
 */
package com.evterio.comm.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.evterio.comm.core.profile.ProfileAvatar
import com.evterio.comm.domain.model.LocalIdentity

/**
 * Home list item for [widget]: editable widget chrome around the profile card.
 */
class HomeScreenItemContent(
    private val widget: HomeWidgetId,
    private val dashboardState: HomeDashboardState,
    private val homeEditing: MutableState<Boolean>,
    private val securityVm: HomeSecurityViewModel,
    private val widgetSettings: MutableState<HomeWidgetId?>,
    private val nav: NavController,
    private val addContactSheet: MutableState<Boolean>,
    private val identityState: State<LocalIdentity?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The arguments are positional, so their order must match EditableHomeWidget's parameters.
        // The two lambdas only write shared state, which other code reads to change mode or open
        // settings.
        EditableHomeWidget(
            widget,
            homeEditing.value,
            dashboardState,
            { homeEditing.value = true },
            { widgetSettings.value = widget },
            securityVm::lockApp,
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A blank id becomes null, so ProfileAvatar never receives an empty user id.
                    val remoteUserId = identityState.value?.remoteUserId?.takeIf { it.isNotBlank() }
                    // Display name, falling back to the callsign when the name is blank
                    val avatarName = identityState.value?.displayName?.let {
                        if (it.isBlank()) identityState.value?.callsign else it
                    }
                    // Example: displayName "" with callsign "K1" gives "K1". A null displayName
                    // yields null even when a callsign exists, so the avatar falls back to "You".
                    ProfileAvatar(
                        remoteUserId,
                        (avatarName ?: "").ifBlank { "You" },
                        Modifier.size(48.dp).clickable { nav.navigate("profile") },
                    )
                    // weight(1f) lets the text column take the leftover width, which keeps the
                    // buttons pinned to the end of the row.
                    Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                        // This repeats the avatar derivation, but its final fallback below is
                        // "AnonIncog" rather than "You".
                        val titleName = identityState.value?.displayName?.let {
                            if (it.isBlank()) identityState.value?.callsign else it
                        }
                        Text(
                            (titleName ?: "").ifBlank { "AnonIncog" },
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // A null identity, a null callsign or a blank callsign all show "NO
                        // CALLSIGN".
                        Text(
                            identityState.value?.callsign?.ifBlank { "NO CALLSIGN" } ?: "NO CALLSIGN",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    TextButton(onClick = { nav.navigate("profile") }) {
                        Text("Profile")
                    }
                    TextButton(onClick = { nav.navigate("identity") }) {
                        Text("Identity")
                    }
                    // This only sets the flag to true. Clearing it is left to the code that shows
                    // the sheet.
                    FilledIconButton(
                        onClick = { addContactSheet.value = true },
                        modifier = Modifier.size(38.dp),
                    ) {
                        Icon(Icons.Filled.Add, contentDescription = "Add contact")
                    }
                }
            }
        }
    }
}
