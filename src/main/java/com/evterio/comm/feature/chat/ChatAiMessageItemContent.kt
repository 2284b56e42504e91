/*
 * Draws one chat message as a bubble in a lazy list, finding the message by index. User messages
 * sit at the right on the primary-container color. Every other role sits at the left on the
 * surface-variant color. The message text inside the bubble can be selected.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChatAiMessageItemContent(
    private val items: List<Any>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The cast throws if the item at this index is not a ChatAiMessage, so the list given here
        // must hold only messages.
        val message = items[index] as ChatAiMessage
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (message.role == ChatAiRole.User) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                modifier = Modifier.widthIn(max = 330.dp),
                shape = RoundedCornerShape(14.dp),
                color = if (message.role == ChatAiRole.User) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
            ) {
                ChatAiMessageContent(message)
            }
        }
    }
}

/** The message text, selectable so a reply can be copied. */
@Composable
private fun ChatAiMessageContent(message: ChatAiMessage) {
    SelectionContainer {
        Text(
            message.text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
