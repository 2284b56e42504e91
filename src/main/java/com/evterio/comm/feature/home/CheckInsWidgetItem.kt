/*
 * Puts the check-ins shortcut card inside an editable home widget frame, for use as a lazy list
 * item. The frame's callbacks work on state shared with the home screen: begin-edit sets
 * homeEditing to true, settings stores this widget's id in widgetSettings, and lock calls lockApp
 * on the security view model.
 */
package com.evterio.comm.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

class CheckInsWidgetItem(
    private val widget: HomeWidgetId,
    private val dashboardState: HomeDashboardState,
    private val homeEditing: MutableState<Boolean>,
    private val securityVm: HomeSecurityViewModel,
    private val widgetSettings: MutableState<HomeWidgetId?>,
    private val nav: NavController,
) {


@Composable
    operator fun invoke(scope: LazyItemScope) {
                    // Reading homeEditing.value here subscribes this item to that state, so the
                    // frame recomposes whenever edit mode is toggled anywhere.
                    EditableHomeWidget(
                        widget = widget,
                        editing = homeEditing.value,
                        dashboardState = dashboardState,
                        onBeginEdit = { homeEditing.value = true },
                        onSettings = { widgetSettings.value = widget },
                        onLock = securityVm::lockApp,
                    ) {
                        // Keep this card identical to CheckInsWidgetContent, and change both
                        // together.
                        HomeShortcutCard(
                            title = "CHECK-INS",
                            body = "Safety check-ins and check-in history",
                            actionLabel = "OPEN",
                            onClick = { nav.navigate("checkins") },
                        )
                    }
    }
}
