/*
 * Reads the optional prompt argument from the back-stack entry, decodes it and opens the AI chat
 * screen with it.
 */
package com.evterio.comm.core.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evterio.comm.feature.chat.ChatAiScreen

// AI chat destination. The optional prompt arg arrives URL-encoded.
internal class ChatAiDestination(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Decoding only runs when the argument exists, so an absent prompt reaches the screen as
        // null. For example, "hi%20there" arrives as "hi there".
        val initialPrompt = entry.arguments?.getString("prompt")?.let { Uri.decode(it) }
        ChatAiScreen(nav, initialPrompt)
    }
}
