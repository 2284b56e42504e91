/*
 * Renders one recipient row of a lazy list: the contact at the given index is shown with a
 * checkbox and its primary name. Tapping the row or the checkbox adds or removes its id in a
 * caller-owned set of selected ids, replacing the set each time so every row sharing that state
 * sees the change.
 */
package com.evterio.comm.feature.updates

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evterio.comm.core.design.TacticalColors
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.domain.model.InRangeContact

// One selectable contact row of the recipient list, followed by a divider.
private class TacticalUpdateItemContent(
    private val items: List<InRangeContact>,
    private val publishing: Boolean,
    private val mediaBusy: Boolean,
    private val selectedState: MutableState<Set<String>>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val contact = items[index]
        val checked = selectedState.value.contains(contact.id)
        // Both the row and the checkbox are locked while publishing or while media is busy.
        val enabled = !publishing && !mediaBusy
        // The toggle flips based on the captured checked value, so it is re-created whenever
        // checked changes; for example, with {"a"} selected, tapping unchecked "b" yields
        // {"a","b"}.
        val toggle = remember(checked, contact) {
            {
                selectedState.value = if (checked) {
                    selectedState.value - contact.id
                } else {
                    selectedState.value + contact.id
                }
            }
        }
        // No checked key is needed here because the Checkbox passes the new value in, and adding
        // an id already in the set leaves it unchanged.
        val checkedChange = remember(contact) {
            { isChecked: Boolean ->
                selectedState.value = if (isChecked) {
                    selectedState.value + contact.id
                } else {
                    selectedState.value - contact.id
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(enabled = enabled, onClick = toggle),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = checked, onCheckedChange = checkedChange, enabled = enabled)
            // A long name is cut to one line with an ellipsis rather than growing the row.
            Text(
                text = ContactIdentity.primary(contact),
                color = TacticalColors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        HorizontalDivider(thickness = 1.dp, color = TacticalColors.divider)
    }
}
