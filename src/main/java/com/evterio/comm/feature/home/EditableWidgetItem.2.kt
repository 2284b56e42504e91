package com.evterio.comm.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.feature.people.PeopleViewModel

/**
 * Composes one editable home widget around ContentFrame, with remembered callbacks so
 * recomposition reuses the same lambda instances.
 */
internal class EditableWidgetItem(
    private val widget: HomeWidgetId,
    private val homeEditing: MutableState<Boolean>,
    private val dashboardState: HomeDashboardState,
    private val securityVm: HomeSecurityViewModel,
    private val widgetSettings: MutableState<HomeWidgetId?>,
    private val peopleVm: PeopleViewModel,
    private val nav: NavController,
    private val contacts: State<List<InRangeContact>>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        val widget = widget
        // Delegated read, so a change to the edit flag recomposes this item.
        val homeEditing by homeEditing
        val dashboardState = dashboardState
        EditableHomeWidget(
            widget = widget,
            editMode = homeEditing,
            state = dashboardState,
            // Switches the home screen into edit mode
            onSettings = this.homeEditing.let { editing -> remember(editing) { { editing.value = true } } },
            onInfo = widget.ordinal.let { i -> remember(i) { { widgetSettings.value = widget } } },
            onToggleAutoLock = securityVm::lockApp.let {
                    // A bound reference is a new object on each evaluation, so remember keeps the
                    // first one while securityVm stays the same.
                    remember(securityVm) { it }
            },
        ) {
            ContentFrame(
                peopleVm = peopleVm,
                nav = nav,
                contacts = contacts,
            )
        }
    }
}
