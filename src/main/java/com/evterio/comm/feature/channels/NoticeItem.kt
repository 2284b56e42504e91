/*
 * Shows one informational notice as a lazy list row, tinted with the theme's primary color.
 */
package com.evterio.comm.feature.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NoticeItem(notice: String) {
    Text(
        notice,
        color = MaterialTheme.colorScheme.primary,
    )
}
