/*
 * Renders a lazy-list item holding a horizontally scrollable row of utility buttons. PHOTO, VIDEO
 * and CAMERA are always shown, while CROP and TRIM appear only for matching media kinds. TRIM
 * flips trimOpen, a MutableState supplied by the caller, so whoever holds that state sees the
 * toggle.
 */
package com.evterio.comm.feature.updates

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class TacticalUtilityRowContent(
    private val publishing: Boolean,
    private val mediaBusy: Boolean,
    private val choosePhoto: () -> Unit,
    private val chooseVideo: () -> Unit,
    private val camera: () -> Unit,
    private val media: PreparedUpdateMedia?,
    private val crop: () -> Unit,
    private val durationSeconds: Float,
    private val trimOpen: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The scroll state is remembered, so the row keeps its scroll offset across
        // recompositions.
        val scrollState: ScrollState = rememberScrollState()
        val baseModifier: Modifier = Modifier.fillMaxWidth()
        // fillMaxWidth comes first so the row spans the item, then horizontalScroll lets extra
        // buttons overflow that width.
        val rowModifier: Modifier = baseModifier.horizontalScroll(scrollState)
        val arrangement: Arrangement.Horizontal = Arrangement.spacedBy(6.dp)
        Row(modifier = rowModifier, horizontalArrangement = arrangement, verticalAlignment = Alignment.Top) {
            // The three picker buttons are disabled if either flag is set; publishing=false with
            // mediaBusy=true gives enabled=false.
            TacticalUtilityButton("PHOTO", Icons.Filled.Image, !publishing && !mediaBusy, choosePhoto)
            TacticalUtilityButton("VIDEO", Icons.Filled.VideoFile, !publishing && !mediaBusy, chooseVideo)
            TacticalUtilityButton("CAMERA", Icons.Filled.CameraAlt, !publishing && !mediaBusy, camera)
            // With no media, media?.kind is null, so the comparison is false and CROP is hidden;
            // CROP checks only mediaBusy, not publishing.
            if (media?.kind == "photo") {
                TacticalUtilityButton("CROP", Icons.Filled.Crop, !mediaBusy, crop)
            }
            // A video with durationSeconds 0f hides TRIM, while 12.5f shows it.
            if (media?.kind == "video" && durationSeconds > 0f) {
                // remember has no keys, so the toggle lambda is created once and passed as the
                // same instance on later recompositions.
                TacticalUtilityButton(
                    "TRIM",
                    Icons.Filled.VideoFile,
                    !mediaBusy,
                    remember {
                        {
                            // Toggles the trim panel
                            trimOpen.value = !trimOpen.value
                        }
                    },
                )
            }
        }
    }
}
