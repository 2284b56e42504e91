/*
 * Renders the shared emergency content from a singleton inside Shell for this controller.
 */
package com.evterio.comm.core.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun EmergencyRoute(nav: NavHostController) { Shell(nav) { ComposableSingletonsNavigation.emergencyContent() } }
