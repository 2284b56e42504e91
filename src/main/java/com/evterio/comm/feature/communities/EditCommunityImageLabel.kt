/*
 * Picks the image button label based on whether the community already has an image.
 */
package com.evterio.comm.feature.communities

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.EditCommunityImageLabel(hasImage: Boolean) {
    Text(if (hasImage) "CHANGE IMAGE" else "ADD IMAGE")
}
