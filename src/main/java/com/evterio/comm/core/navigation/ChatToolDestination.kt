/*
 * Opens the chat tool screen for the tool named in the entry's URL-encoded tool argument.
 */
package com.evterio.comm.core.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.chat.ChatToolScreen

internal class ChatToolDestination(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // orEmpty runs before decoding, so a missing tool argument becomes an empty string rather
        // than null.
        val t = Uri.decode(entry.arguments?.getString("tool").orEmpty())
        ChatToolScreen(nav, t)
    }
}
