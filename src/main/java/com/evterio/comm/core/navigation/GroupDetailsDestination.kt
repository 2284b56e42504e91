/*
 * Opens the group details screen for the channel whose id is carried URL-encoded in the channelId
 * argument.
 */
package com.evterio.comm.core.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.channels.GroupDetailsScreen

internal class GroupDetailsDestination(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing channelId becomes an empty string before decoding. An id such as "a%2Fb"
        // decodes to "a/b".
        val cid = Uri.decode(entry.arguments?.getString("channelId").orEmpty())
        GroupDetailsScreen(nav, cid)
    }
}
