/*
 * Draws one row of a cover conversation as a chat bubble and, when the cover item carries a source
 * event id, links the row to the real message with that id. A tap writes that id into the shared
 * peeked-id state, which makes the bubble render the real content in place of the cover body. A
 * long press passes the real message id to DecoyReplyBridge. The peeked id and the notice text are
 * MutableStates owned by the caller and shared by every row built from this instance, and the
 * peeked id holds one id at a time.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.domain.model.Message

/**
 * Invoked once per lazy-list slot; index must lie within items or the lookup throws.
 */
internal class DecoyConversationItemContent(
    private val items: List<DecoyPresentationMessage>,
    private val realMessagesById: Map<String, Message>,
    private val attachmentsByMessageId: Map<String, List<MessageAttachmentEntity>>,
    private val peekedMessageId: MutableState<String?>,
    private val vm: ChatViewModel,
    private val neutralNotice: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val sourceEventId = item.sourceEventId
        // May be null when the id is absent from realMessagesById; the row still gets a gesture
        // handler, because that depends only on sourceEventId.
        val sourceMessage = sourceEventId?.let(realMessagesById::get)
        val sourceAttachments = sourceEventId
            ?.let(attachmentsByMessageId::get)
            .orEmpty()
        // Only the row whose source id equals the shared peeked id computes a peek;
        // decoyPeekPresentation may still return null, and then the cover text shows.
        val presentation = if (sourceEventId != null && peekedMessageId.value == sourceEventId) {
            decoyPeekPresentation(sourceMessage, sourceAttachments)
        } else {
            null
        }
        // While the real message is peeked, the bubble follows its direction.
        val isOutgoing = presentation?.let { sourceMessage?.outgoing } ?: item.outgoing

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (sourceEventId != null) {
                        // Remembered so the handler is rebuilt only when the message, its
                        // attachments, the id or the view model change.
                        val tapHandler =
                            remember(sourceMessage, sourceAttachments, peekedMessageId, sourceEventId, vm) {
                                decoyTapHandler(
                                    sourceMessage = sourceMessage,
                                    sourceAttachments = sourceAttachments,
                                    sourceEventId = sourceEventId,
                                    peekedMessageId = peekedMessageId,
                                    vm = vm,
                                    neutralNotice = neutralNotice,
                                )
                            }
                        // These keys restart gesture detection whenever the id, the real message
                        // id or the handler changes.
                        Modifier.pointerInput(sourceEventId, sourceMessage?.id, tapHandler)
                    } else {
                        // Rows without a source id take no gestures.
                        Modifier
                    },
                ),
            horizontalArrangement = if (isOutgoing) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = if (isOutgoing) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
            ) {
                decoyBubbleContent(presentation, item)
            }
        }
    }
}

/**
 * A tap peeks at the real message behind a cover row; the peek ends on its own elsewhere. A long
 * press makes that message the reply target, which only crosses the decoy reply bridge. Notices
 * stay neutral so nothing about the real message shows.
 */
private fun decoyTapHandler(
    sourceMessage: Message?,
    sourceAttachments: List<MessageAttachmentEntity>,
    sourceEventId: String,
    peekedMessageId: MutableState<String?>,
    vm: ChatViewModel,
    neutralNotice: MutableState<String?>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(
        onTap = {
            if (decoyPeekPresentation(sourceMessage, sourceAttachments) != null) {
                peekedMessageId.value = sourceEventId
            } else {
                neutralNotice.value = "Nothing to show"
            }
        },
        onLongPress = {
            if (sourceMessage != null) {
                // With no real message found, a long press does nothing at all.
                DecoyReplyBridge.update(vm.channelId, sourceMessage.id)
                neutralNotice.value = "Reply selected"
            }
        },
    )
}

/** The peeked real content when there is one, otherwise the cover text. */
@Composable
private fun decoyBubbleContent(presentation: String?, item: DecoyPresentationMessage) {
    // A null presentation falls back to the cover body.
    Text(
        presentation ?: item.body,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
}
