/*
 * Draws one fixed-width disc of the stories row. The avatar, a count badge and an optional add
 * button are stacked in one Box, with the badge and button pinned to corners over the ring. A tap
 * on the ring calls onClickAvatar. The add button has its own onAddStory callback and appears only
 * on the own disc when that callback is given.
 */
package com.evterio.comm.feature.updates

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Badge
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evterio.comm.core.profile.ProfileAvatar

/**
 * One disc of the stories row: the author's avatar in a ring that is coloured while stories are
 * unseen, the story count, and the name below. The own disc also offers [onAddStory].
 */
@Composable
internal fun StoryRingAvatar(
    authorUserId: String?,
    name: String,
    hasUnseen: Boolean,
    storyCount: Int,
    isOwnStory: Boolean,
    onClickAvatar: () -> Unit,
    onAddStory: (() -> Unit)? = null,
) {
    // The fixed 68dp width lets discs line up in a row and bounds the name below, which is cut to
    // one line with an ellipsis.
    Column(
        modifier = Modifier.width(68.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The outer Box has no size of its own and wraps the 60dp ring, so TopEnd and BottomEnd
        // place the overlays on the ring's corners.
        Box {
            // The 2dp border is drawn inside the 60dp box, and 4dp padding leaves 52dp for the
            // avatar. clickable comes before padding, so the whole 60dp box, ring included, takes
            // the tap.
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .border(
                        2.dp,
                        if (hasUnseen) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                        CircleShape,
                    )
                    .clickable(onClick = onClickAvatar)
                    .padding(4.dp),
            ) {
                // The disc's own click opens the stories, so the avatar's preview is turned off.
                ProfileAvatar(authorUserId, name, Modifier.fillMaxSize(), clickable = false)
            }
            // No badge while there is nothing to open.
            if (storyCount > 0) {
                // The count is shown as a plain number with no cap.
                Badge(modifier = Modifier.align(Alignment.TopEnd)) { Text("$storyCount") }
            }
            // Both conditions are needed: an own disc without a callback shows no add button.
            if (isOwnStory && onAddStory != null) {
                FilledIconButton(
                    onClick = onAddStory,
                    modifier = Modifier.align(Alignment.BottomEnd).size(22.dp),
                ) { Icon(Icons.Rounded.Add, contentDescription = "Add story", modifier = Modifier.size(16.dp)) }
            }
        }
        // The own disc shows a fixed caption in place of the author's name.
        Text(
            if (isOwnStory) "Your story" else name,
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
