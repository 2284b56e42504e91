package com.evterio.comm.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController

import com.evterio.comm.core.update.AppRelease
import com.evterio.comm.domain.repository.BackendStatus

/**
 * One home widget as a lazy list item. State values are read inside invoke rather than copied in,
 * so changes to backend, attention count or available update recompose the item.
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
        // Beginning an edit sets the shared homeEditing flag to true. This item never sets it back
        // to false.
        EditableHomeWidget(
            widget = widget,
            editing = homeEditing.value,
            dashboardState = dashboardState,
            onBeginEdit = { homeEditing.value = true },
            onSettings = { widgetSettings.value = widget },
            onLock = securityVm::lockApp
        ) {
            // backendReachable is fed from the authenticated flag, and realtimeState is passed by
            // its name.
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
