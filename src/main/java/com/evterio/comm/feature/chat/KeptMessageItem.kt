/*
 * Renders one kept message as a full-width clickable row that passes the message id to onJump. The
 * row shows up to three lines of body text, or a fallback label when the body is blank. Below that
 * is a short date-time stamp, and a divider follows.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evterio.comm.domain.model.Message
import java.text.DateFormat
import java.util.Date

@Composable
internal fun LazyItemScope.KeptMessageItem(
    message: Message,
    onJump: (String) -> Unit,
) {
    // Clickable comes before padding, so taps anywhere in the padded area, not just on the text,
    // trigger the jump.
    val modifier = Modifier
        .fillMaxWidth()
        .clickable { onJump(message.id) }

    Column(
        modifier = modifier.padding(vertical = 9.dp),
    ) {
        Text(
            text = message.body.ifBlank { "Message" },
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        // Date takes the timestamp as epoch milliseconds; the formatter uses the default locale
        // with short date and time styles.
        Text(
            text = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(Date(message.timestamp)),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Emitted after the Column, so every item, including the last, ends with its own separator.
    HorizontalDivider()
}
