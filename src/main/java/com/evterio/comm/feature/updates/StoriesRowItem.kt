/*
 * Builds a single list item that holds a horizontal row of story discs: the user's own disc comes
 * first, followed by one ring avatar per contact bucket in the order given. Tapping a peer avatar
 * writes the author and starting story ids into the shared mutable states, which other code reads
 * to open a viewer. Contact names are looked up from the live contacts state together with the
 * current identity.
 */
package com.evterio.comm.feature.updates

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.LocalIdentity

// ─── One LazyRow item that holds the whole stories row. ───
//
// First slot is always "Your story" — rendered always, even when the
// user has no stories. Subsequent slots are peer avatars.
private class StoriesRowItem(
    private val identity: State<LocalIdentity?>,
    private val ownStories: List<ContactUpdate>,
    private val context: Context,
    private val vm: UpdatesViewModel,
    private val cameraCapture: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val openedAuthorId: MutableState<String?>,
    private val openedStoryId: MutableState<String?>,
    private val contactBuckets: List<StoryBucket>,
    private val contacts: State<List<InRangeContact>>,
) {
    /**
     * Row items are spaced 12dp apart with 4dp vertical padding, and the row spans the full width
     * of the parent list.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = LazyRow(modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)) { storiesRowContent(this) }
    /**
     * The own-story item is added before the peer items, which keeps it in the first slot.
     */
    private fun storiesRowContent(lazyRow: LazyListScope) {
        // ── "Your story" disc ─────────────────────────────────────
        lazyRow.item {
        StoryAvatarItem(
            ownStories = ownStories,
            context = context,
            vm = vm,
            cameraCapture = cameraCapture,
            cameraPermission = cameraPermission,
            openedAuthorId = openedAuthorId,
            openedStoryId = openedStoryId,
            identity = identity,
        )
    }

        // ── Peer discs ────────────────────────────────────────────
        val contactCapture = contacts
        // The key joins author id, latest capture time and story count, for example "u1|500|3", so
        // a bucket gets a new identity whenever a newer story arrives or its count changes. Keys
        // must be unique within the row, and each bucket must hold at least one story because
        // first() is called on it.
        lazyRow.items(
            contactBuckets,
            key = { b ->
                "${b.authorUserId}|${b.mostRecentCapturedAt}|${b.stories.size}"
            },
        ) { bucket ->
            val name = bucket.stories.first().let { story ->
                resolvedUpdateName(
                    update = story,
                    contacts = contactCapture.value,
                    currentIdentity = identity.value,
                )
            }
            val hasUnseen = bucket.stories.any { !it.seen }
            // With 5 stories of which 2 are unseen, the badge shows 2; once all are seen it shows
            // the full 5.
            val storyCount = if (hasUnseen) bucket.stories.count { !it.seen } else bucket.stories.size
            // Peer discs always pass isOwnStory = false; the click handler sets the author before
            // the story id.
            StoryRingAvatar(
                authorUserId = bucket.authorUserId,
                name = name,
                hasUnseen = hasUnseen,
                storyCount = storyCount,
                isOwnStory = false,
                onClickAvatar = {
                    openedAuthorId.value = bucket.authorUserId
                    // Open at the first unseen story, otherwise at the first one.
                    openedStoryId.value = bucket.stories.firstOrNull { !it.seen }?.id ?: bucket.stories.first().id
                },
            )
        }
    }
}
