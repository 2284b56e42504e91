/*
 * Opens the chat screen with calls and seeds it with the entry's openTool argument.
 */
package com.evterio.comm.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.chat.ChatScreenWithCalls

internal class ChatWithCallsDestination(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The value is taken as stored, with no Uri.decode, and stays null when the argument is
        // absent.
        val seedTool = entry.arguments?.getString("openTool")
        ChatScreenWithCalls(nav, seedTool)
    }
}
