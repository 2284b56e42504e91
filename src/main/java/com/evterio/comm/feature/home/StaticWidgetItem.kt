/*
 * Supplies the lazy-list item for a home widget whose body is the fixed StaticWidgetContent,
 * wrapped in EditableHomeWidget for edit, settings and lock actions.
 */
package com.evterio.comm.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StaticWidgetItem(
    private val widget: HomeWidgetId,
    private val dashboardState: HomeDashboardState,
    private val homeEditing: MutableState<Boolean>,
    private val securityVm: HomeSecurityViewModel,
    private val widgetSettings: MutableState<HomeWidgetId?>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reading homeEditing.value during composition makes this item recompose when edit mode
        // toggles, while the callbacks only write the shared states.
        EditableHomeWidget(
            widget = widget,
            editing = homeEditing.value,
            dashboardState = dashboardState,
            onBeginEdit = { homeEditing.value = true },
            onSettings = { widgetSettings.value = widget },
            onLock = securityVm::lockApp,
            content = { StaticWidgetContent() }
        )
    }
}
