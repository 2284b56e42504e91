/*
 * Renders the audience picker as one lazy-list item, with every chip bound to the shared
 * `privacyWire` state. Each chip's highlight compares its wire value with `privacyWire.value`, and
 * a click writes that value back. The write makes Compose recompose this content, so every chip
 * re-checks whether it is selected. If no option matches the stored value, no chip is highlighted.
 */
package com.evterio.comm.feature.updates

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evterio.comm.core.design.TacticalColors
import com.evterio.comm.core.design.TacticalShapes

/** "AUDIENCE" section: one selectable chip per privacy option (wire value, label). Chips are
 *  disabled while publishing or while media is busy. */
internal class PrivacyOptionsItem(
  private val privacyOptions: List<Pair<String, String>>,
  private val publishing: Boolean,
  private val mediaBusy: Boolean,
  private val privacyWire: MutableState<String>,
) {
  @Composable
  fun LazyItemScope.content() {
    Text("AUDIENCE", color = TacticalColors.textMuted, style = MaterialTheme.typography.labelMedium)
    Spacer(Modifier.height(6.dp))
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // Only the first element of each pair is compared and stored. The second is just displayed.
      // For example, with `privacyWire.value` = "selected", only chips whose wire value is
      // "selected" get the dark olive border and the selected surface.
      privacyOptions.forEach { (value, choiceLabel) ->
        val selected = privacyWire.value == value
        // `remember(value)` reuses the click lambda across recompositions and makes a new one only
        // when the option's wire value changes. The enabled flags are constructor values, so the
        // chip's enabled state changes only when a new item is built with new flags.
        Surface(
          modifier =
            Modifier
              .fillMaxWidth()
              .heightIn(min = 48.dp)
              .border(1.dp, if (selected) TacticalColors.oliveDark else TacticalColors.border, TacticalShapes.chip)
              .clickable(enabled = !publishing && !mediaBusy, onClick = remember(value) { { privacyWire.value = value } }),
          shape = TacticalShapes.chip,
          color = if (selected) TacticalColors.surfaceSelected else TacticalColors.surface,
        ) {
          PrivacyChipContent(selected, choiceLabel)
        }
      }
    }
  }
}

// The chip's label; the selected one reads in the primary text colour, the others are muted.
@Composable
private fun PrivacyChipContent(selected: Boolean, label: String) {
  // The 48dp minimum height on the `Surface` keeps each chip a usable touch target even with this
  // small padding.
  Box(contentAlignment = Alignment.CenterStart, modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)) {
    Text(
      label,
      color = if (selected) TacticalColors.textPrimary else TacticalColors.textSecondary,
      style = MaterialTheme.typography.labelMedium,
    )
  }
}
