/*
 * Adapts a NavHostController caller to the NavController screen.
 */
package com.evterio.comm.feature.settings

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import androidx.navigation.NavHostController

/**
 * SettingsScreen overload taking a NavHostController.
 */
@Composable
fun SettingsScreen(nav: NavHostController) {
    // The upcast makes overload resolution pick the NavController version instead of calling this
    // function again.
    SettingsScreen(nav = nav as NavController)
}
