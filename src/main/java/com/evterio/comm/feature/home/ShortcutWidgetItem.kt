/*
 * Shows the story shortcut as an editable home dashboard widget inside a lazy list. Edit mode, the
 * widget whose settings are open, and app locking are wired through shared mutable state and the
 * security view model. The card itself opens the updates screen in capture mode.
 */
package com.evterio.comm.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavController

internal class ShortcutWidgetItem(
    private val widget: HomeWidgetId,
    private val homeEditing: MutableState<Boolean>,
    private val dashboardState: HomeDashboardState,
    private val securityVm: HomeSecurityViewModel,
    private val widgetSettings: MutableState<HomeWidgetId?>,
    private val nav: NavController,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        val widget = widget
        // Reading through the delegate subscribes this composition to the edit flag, so toggling
        // it recomposes the widget.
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
                    // The bound lockApp reference is rebuilt on each composition, but the
                    // remembered one stays stable while securityVm is unchanged.
                    remember(securityVm) { it }
            },
        ) {
            HomeShortcutCard(
                title = "STORY",
                body = "",
                icon = "📷",
                onClick = remember(nav) { { nav.navigate("updates?capture=true") } },
            )
        }
    }
}
