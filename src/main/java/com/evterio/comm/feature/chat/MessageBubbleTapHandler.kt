/*
 * Maps press, tap, double tap and long press on a message bubble to reveal, selection, reaction
 * and action callbacks. Each gesture branches on whether the message is concealed and whether
 * selection mode is on. The handler writes to MutableState flags owned by the caller.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MessageBubbleTapHandler(
    private val conceal: Boolean,
    private val selectionMode: Boolean,
    private val reactionsEnabled: Boolean,
    private val myReaction: String?,
    private val onReaction: (String) -> Unit,
    private val timedReveal: MutableState<Boolean>,
    private val quickReactionOpen: MutableState<Boolean>,
    private val onActions: () -> Unit,
    private val pressReveal: MutableState<Boolean>,
    private val onToggleSelection: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            // Concealed messages are shown only while the finger is held down
            onPress = { offset -> pressReveal(offset, conceal, pressReveal) },
            onTap = {
                if (selectionMode) {
                    // In selection mode a tap only toggles selection. Otherwise it only closes an
                    // open quick-reaction popup.
                    onToggleSelection()
                } else if (quickReactionOpen.value) {
                    quickReactionOpen.value = false
                }
            },
            onDoubleTap = {
                if (conceal && !selectionMode) {
                    timedReveal.value = true
                } else if (!conceal && !selectionMode && reactionsEnabled) {
                    // The fixed reaction is sent only if it is not already the user's reaction, so
                    // repeated double taps do not resend it. The popup opens either way.
                    if (myReaction != "\u2764\uFE0F") onReaction("\u2764\uFE0F")
                    quickReactionOpen.value = true
                }
            },
            onLongPress = {
                if (!conceal) {
                    // Long press does nothing on concealed messages. Otherwise the popup is closed
                    // before the actions are shown.
                    quickReactionOpen.value = false
                    onActions()
                }
            },
        )
    }
}
