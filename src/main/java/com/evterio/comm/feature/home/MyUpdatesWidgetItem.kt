/*
 * Builds the editable home widget that holds the updates section, for use as a lazy list item. The
 * frame shares state with the home screen: begin-edit sets homeEditing to true, settings stores
 * this widget's id in widgetSettings, and lock calls lockApp. Inside the section, a preview of the
 * user's own and contacts' updates comes first, followed by a care card that is shown only when
 * the home view model supplies one.
 */
package com.evterio.comm.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.feature.updates.ContactUpdate

class MyUpdatesWidgetItem(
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
) {


@Composable
    operator fun invoke(scope: LazyItemScope) {
        // The settings callback captures widget, so opening settings always targets this widget.
                    EditableHomeWidget(
                        widget = widget,
                        editing = homeEditing.value,
                        dashboardState = dashboardState,
                        onBeginEdit = { homeEditing.value = true },
                        onSettings = { widgetSettings.value = widget },
                        onLock = securityVm::lockApp,
                    ) {
                        // The add action does nothing and no add label is set, and passing null
                        // for onChangePicture offers no picture-change action.
                        DashboardSection("UPDATES", onChangePicture = null, onAdd = {}, addLabel = null, rowStyle = false, ) {
                            // Identity and own updates are passed as lambdas, so the preview reads
                            // them only when it calls them. Identity is taken from the State at
                            // that moment. A story tap carries both the contact id and the story
                            // index, so contact "c1" at index 2 navigates to
                            // contactUpdatesPath("c1", 2).
                            MyUpdatesPreview(
                                identity = { identity.value },
                                updates = { ownUpdates },
                                onOpenUpdates = { nav.navigate(Routes.Updates) },
                                contactStories = contactStories,
                                onOpenContactStories = { contactId, storyIndex ->
                                    nav.navigate(Routes.contactUpdatesPath(contactId, storyIndex))
                                },
                                onAddUpdate = {},
                            )
                            // Collecting with lifecycle awareness means the flow is collected only
                            // while the lifecycle is at least STARTED.
                            val myCareHomeCard by vm.myCareHomeCard.collectAsStateWithLifecycle()
                            // When the flow holds null, no care card is drawn. Tapping a
                            // care-circle update marks it seen before navigating to the care
                            // route.
                            myCareHomeCard?.let { card ->
                                MyCareHomeWidget(
                                    card = card,
                                    onOpenCare = { nav.navigate(Routes.Care) },
                                    onOpenCareCircleUpdate = { update ->
                                        vm.markUpdateSeen(update)
                                        nav.navigate(Routes.Care)
                                    },
                                )
                            }
                        }
                    }
    }
}
