/*
 * Renders the cross-app alerts settings screen without Shell and passes the navigation controller
 * straight through.
 */
package com.evterio.comm.core.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.evterio.comm.feature.settings.CrossAppAlertsSettingsScreen

@Composable
internal fun CrossAppAlertsSettingsRoute(nav: NavHostController) { CrossAppAlertsSettingsScreen(nav) }
