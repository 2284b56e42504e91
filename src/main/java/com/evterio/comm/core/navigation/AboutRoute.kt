/*
 * Renders the about screen for its destination and hands over the navigation controller unchanged.
 */
package com.evterio.comm.core.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.evterio.comm.feature.settings.AboutScreen

@Composable
internal fun AboutRoute(nav: NavHostController) { AboutScreen(nav) }
