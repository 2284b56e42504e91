/*
 * Shows contacts as checkbox rows in a lazy list, with checked state kept in a shared MutableState
 * set of contact ids. contactCheckboxItems reads that set to mark each row and writes a new set
 * back on each toggle, which recomposes the rows; ContactCheckboxRow only draws the box and a
 * one-line name.
 */
package com.evterio.comm.feature.updates

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.domain.model.InRangeContact

// One checkbox row per contact; the delegate holds the ids of the checked contacts.
internal fun LazyListScope.contactCheckboxItems(
    items: List<InRangeContact>,
    selectedDelegate: MutableState<Set<String>>,
) {
    // Key stays null, so no key function is passed and rows are tracked by their position in the
    // list.
    val key: ((Any?) -> Any)? = null
    items(
        count = items.size,
        key = if (key != null) ItemsKeyWrapper(key, items) else null,
        contentType = ItemsContentTypeWrapper(ItemsDefaultContentType, items),
    ) { index ->
        val contact = items[index]
        ContactCheckboxRow(
            contact = contact,
            selected = selectedDelegate.value.contains(contact.id),
            onToggle = { checked ->
                selectedDelegate.value =
                    if (checked) selectedDelegate.value + contact.id else selectedDelegate.value - contact.id
            },
        )
    }
}

@Composable
internal fun ContactCheckboxRow(
    contact: InRangeContact,
    selected: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 38.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = selected, onCheckedChange = onToggle)
        Text(
            text = ContactIdentity.primary(contact),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
