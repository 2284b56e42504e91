/*
 * Marks a story's update as seen, then opens the updates screen on that update.
 */
package com.evterio.comm.feature.home

import android.net.Uri

import androidx.navigation.NavController

internal class OpenStoryAction(
    private val vm: HomeViewModel,
    private val story: StoryEntry,
    private val nav: NavController
) : Function0<Unit> {
    override fun invoke() {
        vm.markUpdateSeen(story.target)
        // The id is URI-encoded so that it stays a single query value.
        nav.navigate("updates?updateId=${Uri.encode(story.target.id)}")
    }
}
