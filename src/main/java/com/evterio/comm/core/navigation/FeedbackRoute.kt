/*
 * Opens the feedback screen with the optional category taken from the route arguments.
 */
package com.evterio.comm.core.navigation

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.settings.FeedbackScreen

@Composable
internal fun FeedbackRoute(nav: NavHostController, entry: NavBackStackEntry) {
    // An absent category stays null, and a present one is URL-decoded, so "a%20b" becomes "a b".
    val category = entry.arguments?.getString("category")?.let(Uri::decode)
    FeedbackScreen(nav, category)
}
