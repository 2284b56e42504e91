package com.evterio.comm.core.navigation

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * In-memory UI event bus for terse user-facing errors.
 *
 * Messages are passed through [UserMessageSanitizer] before emission so that
 * any subscribed Snackbar host can surface failures triggered by background
 * loops without showing raw exception payloads.
 *
 * Implementation notes:
 *  - Backed by a [MutableSharedFlow] without replay; events emitted while no
 *    collector is registered are not delivered later.
 */
object GlobalErrorBus {

    /**
     * Holds up to 8 messages for slow collectors; once that is full, show drops new messages
     * instead of suspending.
     */
    val errors = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /**
     * Publish a short, user-safe description of a failure that should be
     * surfaced as a transient Snackbar to the active foreground UI.
     * Non-blocking: tryEmit drops the message when the buffer is full.
     */
    fun show(message: String) {
        // The result of tryEmit is ignored, so callers never learn that a message was dropped.
        errors.tryEmit(UserMessageSanitizer.sanitize(message))
    }
}
