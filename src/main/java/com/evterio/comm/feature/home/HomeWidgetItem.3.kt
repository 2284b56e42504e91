package com.evterio.comm.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Lazy list item that shows [widget] as an editable home widget.
 *
 * Reads [homeEditing] state inside this item's composition scope.
 */
internal class HomeWidgetItem(
    private val widget: HomeWidgetId,
    private val dashboardState: HomeDashboardState,
    private val homeEditing: MutableState<Boolean>,
    private val securityVm: HomeSecurityViewModel,
    private val widgetSettings: MutableState<HomeWidgetId?>,
) {

    @Composable
    fun LazyItemScope.invoke() {
        // Reading the value here makes this item recompose when edit mode toggles.
        val editing = homeEditing.value
        // Remembered per state holder so the callback keeps one identity across recompositions.
        val onEnterEditMode = remember(homeEditing) { { homeEditing.value = true } }
        // Recreated when the widget's ordinal changes, since the lambda captures widget.
        val onOpenWidgetSettings =
            remember(widget.ordinal) { { widgetSettings.value = widget } }
        val lockAppAction = remember(securityVm) { securityVm::lockApp }

        EditableHomeWidget(
            widget = widget,
            editing = editing,
            dashboardState = dashboardState,
            onEnterEditMode = onEnterEditMode,
            onOpenWidgetSettings = onOpenWidgetSettings,
            onLockApp = lockAppAction,
        ) {
            WidgetBody()
        }
    }
}
