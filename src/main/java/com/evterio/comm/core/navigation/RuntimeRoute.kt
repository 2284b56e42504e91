/*
 * Opens the runtime screen for the slot key carried in the route arguments.
 */
package com.evterio.comm.core.navigation

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.core.runtime.RuntimeScreen

@Composable
internal fun RuntimeRoute(nav: NavHostController, entry: NavBackStackEntry) {
    // A missing key becomes an empty string before decoding, so RuntimeScreen never receives null.
    val slotKey = Uri.decode(entry.arguments?.getString("slotKey") ?: "")
    RuntimeScreen(nav, slotKey)
}
