/*
 * Wraps the community content in Shell; CommunitiesContent returns a composable, which is then
 * invoked.
 */
package com.evterio.comm.core.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun CommunitiesRoute(nav: NavHostController) { Shell(nav) { CommunitiesContent(nav)() } }
