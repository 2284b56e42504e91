/*
 * Shows one error message as a row of a lazy list, tinted with the theme's error color.
 */
package com.evterio.comm.feature.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ErrorItem(error: String) {
    Text(
        error,
        color = MaterialTheme.colorScheme.error,
    )
}
