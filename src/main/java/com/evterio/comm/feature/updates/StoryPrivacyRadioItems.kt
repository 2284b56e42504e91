/*
 * Shows story privacy options as radio rows in a lazy list, backed by one MutableState holding the
 * chosen option. Clicking a row's button writes its option into that state, and a row is drawn
 * selected when its option equals the stored one.
 */
package com.evterio.comm.feature.updates

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// One radio row per privacy option; the delegate holds the chosen option.
internal fun LazyListScope.storyPrivacyRadioItems(
    items: List<StoryPrivacy>,
    privacyDelegate: MutableState<StoryPrivacy>,
) {
    // Key stays null, so rows are tracked by position; content types come from
    // StoryPrivacyContentType for each item.
    val key: ((Any?) -> Any)? = null
    items(
        count = items.size,
        key = if (key != null) ItemsKeyWrapper(key, items) else null,
        contentType = ItemsContentTypeWrapper(StoryPrivacyContentType, items),
    ) { index ->
        val privacy = items[index]
        StoryPrivacyRadioRow(
            selected = privacyDelegate.value == privacy,
            onClick = { privacyDelegate.value = privacy },
            privacy = privacy,
        )
    }
}

@Composable
internal fun StoryPrivacyRadioRow(
    selected: Boolean,
    onClick: () -> Unit,
    privacy: StoryPrivacy,
) {
    Row(
        modifier = Modifier.height(38.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the radio button takes clicks; the label beside it does not.
        RadioButton(selected = selected, onClick = onClick)
        Text(privacy.label)
    }
}
