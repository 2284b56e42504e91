/*
 * Builds lazy-list item content for home dashboard widgets, each wrapping its body in
 * EditableHomeWidget so the user can enter edit mode, open that widget's settings or lock the app.
 * Edit mode and the settings target are shared MutableState objects that the callbacks only write.
 * State values are read inside invoke, so the items recompose when backend status, attention
 * count, available update or contacts change.
 */
package com.evterio.comm.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.evterio.comm.core.update.AppRelease
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.repository.BackendStatus
import com.evterio.comm.feature.people.PeopleViewModel

/**
 * Item for the system status widget, whose taps navigate to the updates, alerts and appUpdates
 * routes.
 */
internal class EditableWidgetItem(
    private val widget: HomeWidgetId,
    private val dashboardState: HomeDashboardState,
    private val homeEditing: MutableState<Boolean>,
    private val securityVm: HomeSecurityViewModel,
    private val widgetSettings: MutableState<HomeWidgetId?>,
    private val nav: NavController,
    private val backend: State<BackendStatus>,
    private val attentionCount: State<Int>,
    private val availableUpdate: State<AppRelease?>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        EditableHomeWidget(
            widget = widget,
            editing = homeEditing.value,
            dashboardState = dashboardState,
            onBeginEdit = { homeEditing.value = true },
            onSettings = { widgetSettings.value = widget },
            onLock = securityVm::lockApp
        ) {
            // backendReachable takes the authenticated flag, and the realtime state is passed by
            // its name string.
            HomeSystemStatusWidget(
                backendConfigured = backend.value.configured,
                backendReachable = backend.value.authenticated,
                realtimeState = backend.value.realtimeState.name,
                attentionCount = attentionCount.value,
                updateVersionName = availableUpdate.value?.versionName,
                onNavigateUpdates = { nav.navigate("updates") },
                onNavigateAlerts = { nav.navigate("alerts") },
                onNavigateSystemUpdate = { nav.navigate("appUpdates") }
            )
        }
    }
}

/**
 * Works like the item above, but its callbacks are remembered so recomposition reuses the same
 * lambda instances while their keys stay unchanged.
 */
internal class ContactsFrameWidgetItem(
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
        // The delegated read subscribes this composition to edit-mode changes, so toggling edit
        // mode recomposes the widget.
        val homeEditing by homeEditing
        val dashboardState = dashboardState
        EditableHomeWidget(
            widget = widget,
            editing = homeEditing,
            dashboardState = dashboardState,
            // Switches the home screen into edit mode
            onBeginEdit = this.homeEditing.let { editing -> remember(editing) { { editing.value = true } } },
            onSettings = widget.ordinal.let { i -> remember(i) { { widgetSettings.value = widget } } },
            onLock = securityVm::lockApp.let {
                    // Keyed on securityVm, so the bound lockApp reference is only recreated when
                    // the view model instance changes.
                    remember(securityVm) { it }
            },
        ) {
            // Contacts go down as the State itself, not its current value.
            ContentFrame(
                peopleVm = peopleVm,
                nav = nav,
                contacts = contacts,
            )
        }
    }
}
