/*
 * Renders the settings screen inside Shell and passes the same controller to both.
 */
package com.evterio.comm.core.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.evterio.comm.feature.settings.SettingsScreen

@Composable
internal fun SettingsRoute(nav: NavHostController) { Shell(nav) { SettingsScreen(nav) } }
