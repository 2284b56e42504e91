/*
 * Renders the alerts screen wrapped in Shell and passes the same controller to both.
 */
package com.evterio.comm.core.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.evterio.comm.feature.alerts.AlertsScreen

@Composable
internal fun AlertsRoute(nav: NavHostController) { Shell(nav) { AlertsScreen(nav) } }
