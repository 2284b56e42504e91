/*
 * Shows a small row label that reads TRANSLATE, or TRANSLATING with an ellipsis while a
 * translation is loading.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

private class MessageBubbleTranslateLabel(
    private val translationLoading: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (translationLoading) "TRANSLATING\u2026" else "TRANSLATE",
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
