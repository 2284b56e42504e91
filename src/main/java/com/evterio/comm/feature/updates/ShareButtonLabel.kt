/*
 * Fills a row-scoped button slot with an icon, a gap and text. `publishing` is fixed per instance,
 * so the text changes only when a new instance is built with another flag.
 */
package com.evterio.comm.feature.updates

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Share button content: send icon and a label that reflects the publishing state. */
internal class ShareButtonLabel(
  private val publishing: Boolean,
) {
  @Composable
  fun androidx.compose.foundation.layout.RowScope.content() {
    // The content description is null, so the icon is decorative and the text carries the meaning
    // for accessibility.
    androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Send, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(if (publishing) "SHARING…" else "SHARE STORY")
  }
}
