/*
 * Shows the current user's own avatar in the story row, with its ring state and count taken from
 * ownStories. A tap either calls requestCamera or, when own stories exist, writes ids into the
 * caller's two opened-state holders.
 */
package com.evterio.comm.feature.updates

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.domain.model.LocalIdentity

@Composable
internal fun LazyItemScope.StoryAvatarItem(
    ownStories: List<ContactUpdate>,
    context: Context,
    vm: UpdatesViewModel,
    cameraCapture: ManagedActivityResultLauncher<Intent, ActivityResult>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    openedAuthorId: MutableState<String?>,
    openedStoryId: MutableState<String?>,
    identity: State<LocalIdentity?>,
) {
    StoryRingAvatar(
        null,
        ContactIdentity.self(identity.value),
        ownStories.isNotEmpty(),
        ownStories.size,
        true,
        {
            // With no own stories the avatar starts a capture, otherwise it opens them
            if (ownStories.isEmpty()) requestCamera(context, cameraPermission, vm, cameraCapture)
            else {
                // The author id comes from the first entry and the story id from the last, so with
                // own stories [s1, s2, s3] openedStoryId gets s3's id.
                openedAuthorId.value = ownStories.first().authorUserId
                openedStoryId.value = ownStories.last().id
            }
        },
        { requestCamera(context, cameraPermission, vm, cameraCapture) },
    )
}
