/*
 * Draws an item label as one unwrapped 9 sp line, semibold when selected, lifted 5 dp toward the
 * icon.
 */
package com.evterio.comm.core.navigation

import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun NavigationItemLabel(selected: Boolean, label: String) {
    // With wrapping off and Clip overflow, a long label is cut off rather than ended with an
    // ellipsis. The offset moves it only when drawn.
    Text(
        text = label,
        modifier = Modifier.offset(y = (-5).dp),
        fontSize = 9.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        lineHeight = 10.sp,
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1
    )
}
