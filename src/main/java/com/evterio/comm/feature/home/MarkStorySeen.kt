/*
 * Click callback that marks the story's target update seen, then opens the updates route with its
 * URI-encoded id.
 */
package com.evterio.comm.feature.home

import android.net.Uri
import androidx.navigation.NavController

internal class MarkStorySeen(
    private val vm: HomeViewModel,
    private val story: StoryEntry,
    private val nav: NavController,
) : () -> Unit {

    override fun invoke() {
        vm.markUpdateSeen(story.target)
        nav.navigate("updates?updateId=${Uri.encode(story.target.id)}")
    }
}
