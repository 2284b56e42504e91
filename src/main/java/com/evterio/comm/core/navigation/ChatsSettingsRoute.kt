/*
 * Renders the chat settings screen directly, without Shell, and hands it the navigation
 * controller.
 */
package com.evterio.comm.core.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.evterio.comm.feature.settings.ChatsSettingsScreen

@Composable
internal fun ChatsSettingsRoute(nav: NavHostController) { ChatsSettingsScreen(nav) }
