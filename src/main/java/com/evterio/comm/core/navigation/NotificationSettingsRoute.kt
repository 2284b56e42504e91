/*
 * Renders the notification settings screen without Shell and hands it the navigation controller
 * unchanged.
 */
package com.evterio.comm.core.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.evterio.comm.feature.settings.NotificationSettingsScreen

@Composable
internal fun NotificationSettingsRoute(nav: NavHostController) { NotificationSettingsScreen(nav) }
