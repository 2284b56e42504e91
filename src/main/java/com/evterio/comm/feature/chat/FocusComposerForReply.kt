/*
 * Focuses the chat composer and raises the software keyboard when a reply target is set, and does
 * nothing otherwise.
 */
package com.evterio.comm.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.evterio.comm.domain.model.Message

import kotlinx.coroutines.delay

internal suspend fun focusComposerForReply(
    composerFocusRequester: FocusRequester,
    softwareKeyboardController: SoftwareKeyboardController?,
    replyTo: MutableState<Message?>,
) {
        if (replyTo.value == null) return
        // Focus the composer, then show the keyboard after a brief delay.
        composerFocusRequester.requestFocus()
        delay(40)
        // A null keyboard controller means only the focus request takes effect.
        softwareKeyboardController?.show()
    }
