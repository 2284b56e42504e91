package com.evterio.comm.core.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.evterio.comm.core.design.LocalTacticalMode
import com.evterio.comm.core.design.TacticalColors

/**
 * Title at the head of a top-level screen. One line only, so it never pushes the header's action
 * buttons onto a second row.
 */
@Composable
fun CommsScreenTitle(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text,
        modifier = modifier,
        color = if (LocalTacticalMode.current) TacticalColors.textPrimary else MaterialTheme.colorScheme.onBackground,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.ExtraBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
