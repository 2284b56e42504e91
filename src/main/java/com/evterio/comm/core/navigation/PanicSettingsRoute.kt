/*
 * Renders the panic settings screen without Shell and passes the navigation controller straight
 * through.
 */
package com.evterio.comm.core.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.evterio.comm.feature.settings.PanicSettingsScreen

@Composable
internal fun PanicSettingsRoute(nav: NavHostController) { PanicSettingsScreen(nav) }
