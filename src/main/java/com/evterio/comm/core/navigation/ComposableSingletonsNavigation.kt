/*
 * Holds the screen lambdas the navigation graph uses, each created once and kept on this object so
 * every route reuses the same instance. Three take the animated-content receiver and back stack
 * entry but ignore the entry, and the emergency content takes no arguments.
 */
package com.evterio.comm.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.evterio.comm.feature.auth.InRangeAccountScreen
import com.evterio.comm.feature.auth.UnlockScreen
import com.evterio.comm.feature.emergency.EmergencyScreen

/**
 * Composable lambda objects.
 * Cached composable lambda instances shared by the navigation graph.
 */
object ComposableSingletonsNavigation {
  internal val sessionRestoringDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
      {
    SessionRestoringScreen()
  }

  internal val emergencyContent: @Composable () -> Unit = {
    EmergencyScreen()
  }

  internal val accountDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
      {
    InRangeAccountScreen()
  }

  /**
   * UnlockScreen receives a lambda that does nothing.
   */
  internal val unlockDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
      {
    UnlockScreen({})
  }
}
