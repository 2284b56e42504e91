/*
 * Renders the emergency contacts widget as one lazy list item, wrapped in EditableHomeWidget for
 * its edit, settings and lock actions. It shares mutable state with its host: setting homeEditing
 * turns on edit mode, and setting widgetSettings selects this widget for its settings. The inner
 * content reads panicState and maps recipient IDs to the primary identity of known contacts.
 */
package com.evterio.comm.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.panic.PanicModeState
import com.evterio.comm.domain.model.InRangeContact

/**
 * Item for the emergency contacts widget, which also needs navigation,
 * the panic mode state and the known contacts.
 *
 * Reads [homeEditing] state inside this item's composition scope.
 */
internal class PanicWidgetItem(
    private val widget: HomeWidgetId,
    private val dashboardState: HomeDashboardState,
    private val homeEditing: MutableState<Boolean>,
    private val securityVm: HomeSecurityViewModel,
    private val widgetSettings: MutableState<HomeWidgetId?>,
    private val nav: NavController,
    private val panicState: State<PanicModeState>,
    private val contactById: Map<String, InRangeContact>,
) {

    @Composable
    fun LazyItemScope.invoke() {
        // Reading the value here makes this item recompose when edit mode changes.
        val editing = homeEditing.value
        val onEnterEditMode = remember(homeEditing) { { homeEditing.value = true } }
        val onOpenWidgetSettings =
            remember(widget.ordinal) { { widgetSettings.value = widget } }
        val lockAppAction = remember(securityVm) { securityVm::lockApp }

        EditableHomeWidget(
            widget = widget,
            editing = editing,
            dashboardState = dashboardState,
            onBeginEdit = onEnterEditMode,
            onSettings = onOpenWidgetSettings,
            onLock = lockAppAction,
        ) {
            // Reading panicState inside the content lambda keeps panic-driven recomposition within
            // the widget body.
            val panic = panicState.value
            // IDs missing from contactById are dropped, so the list can be shorter than
            // recipientContactIds.
            val contacts = panic.recipientContactIds.mapNotNull { id ->
                contactById[id]?.let(ContactIdentity::primary)
            }
            // Remembering against nav keeps one lambda instance while the controller stays the
            // same.
            val openPanicSettings = remember(nav) { {
                nav.navigate("panicSettings")
            } }
            HomeEmergencyContactsWidget(
                contactNames = contacts,
                panicActive = panic.active,
                onOpenSettings = openPanicSettings,
            )
        }
    }
}
