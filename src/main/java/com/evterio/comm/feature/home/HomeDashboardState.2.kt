package com.evterio.comm.feature.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun rememberHomeDashboardState(): HomeDashboardState {
    // The application context is used so the state never holds an Activity; remember is keyed on
    // it, so one instance lives per context.
    val context = LocalContext.current.applicationContext
    return remember(context) { HomeDashboardState(context) }
}
