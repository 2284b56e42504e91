package com.evterio.comm.feature.updates

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.evterio.comm.core.design.TacticalColors

/** Header above the contact list; its wording depends on whether the privacy mode is "selected"
 *  (contacts are picked) or not (contacts are excluded). */
internal class PrivacyModeLabelItem(
  private val privacyWire: MutableState<String>,
) {
  @Composable
  fun LazyItemScope.content() {
    // Only the exact, case-sensitive value "selected" picks contacts. Any other value, including
    // empty or unknown ones, shows the exclude header.
    val header = if (privacyWire.value == "selected") "SELECT CONTACTS" else "EXCLUDE CONTACTS"
    Text(header, color = TacticalColors.textMuted, style = MaterialTheme.typography.labelMedium)
  }
}
