package com.evterio.comm.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** List item showing a plain label in the secondary color. */
@Composable
internal fun LazyItemScope.ContactDeviceLabel(
    text: String,
) {
    // The color is read from the current MaterialTheme, so it follows theme changes.
    Text(
        text = text,
        color = MaterialTheme.colorScheme.secondary
    )
}
