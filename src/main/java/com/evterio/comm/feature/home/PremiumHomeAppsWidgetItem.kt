package com.evterio.comm.feature.home

import android.net.Uri

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

/**
 * Premium app-widgets entry on the home dashboard. It is wrapped so it can be edited, configured
 * or used to lock the app.
 */
class PremiumHomeAppsWidgetItem(
    private val widget: HomeWidgetId,
    private val dashboardState: HomeDashboardState,
    private val homeEditing: MutableState<Boolean>,
    private val securityVm: HomeSecurityViewModel,
    private val widgetSettings: MutableState<HomeWidgetId?>,
    private val nav: NavController,
    private val premiumAppsVm: PremiumHomeAppWidgetsViewModel,
) {


@Composable
    operator fun invoke(scope: LazyItemScope) {
        // onStartEditing only ever sets homeEditing to true, and nothing here sets it back. The
        // settings callback captures widget so it targets this widget.
                    EditableHomeWidget(
                        widget = widget,
                        editing = homeEditing.value,
                        dashboardState = dashboardState,
                        onBeginEdit = { homeEditing.value = true },
                        onSettings = { widgetSettings.value = widget },
                        onLock = securityVm::lockApp,
                    ) {
                        // Keep this in step with PremiumHomeAppsWidgetContent. The event id is encoded for
                        // the same reason.
                        PremiumHomeAppWidgets(
                            model = premiumAppsVm,
                            onOpenEvent = { eventId -> nav.navigate("crossAppAlert/${Uri.encode(eventId)}") },
                        )
                    }
    }
}
