/*
 * Builds the notification title, body and priority for a cross-app event, and hides event text
 * when the event does not allow a preview.
 */
package com.evterio.comm.core.crossapp

object CrossAppNotificationPolicy {
    fun presentation(event: CrossAppEvent): CrossAppNotificationPresentation {
        // Title depends only on eventType; sos with HIGH priority gets its own title, and a
        // command without commandId uses a fixed one.
        val title = when (event.eventType) {
            "command" -> event.commandId?.commandDisplayName() ?: "NAV COMMAND"
            "sos" -> if (event.priority == CrossAppPriority.HIGH) "AMBER ASSIST" else "SOS"
            "waypoint" -> "NAV LOCATION"
            else -> "AnonIncog alert"
        }
        // Without preview permission the body is fixed text and exposeSensitiveDetails is false.
        if (!event.previewAllowed) {
            return CrossAppNotificationPresentation(
                title = title,
                body = "Open AnonIncog Comms to view this alert.",
                priority = event.priority,
                exposeSensitiveDetails = false,
            )
        }
        // Body is the first non-blank of safePreview, then sender name; e.g. blank safePreview
        // with sender X gives "Alert from X".
        val body = event.safePreview
            ?.takeIf { it.isNotBlank() }
            ?: event.senderDisplayName?.takeIf { it.isNotBlank() }?.let { "Alert from $it" }
            ?: "Tap to open."
        return CrossAppNotificationPresentation(
            title = title,
            body = body,
            priority = event.priority,
            exposeSensitiveDetails = true,
        )
    }

    /**
     * ON_ME has its own label; others swap underscores for spaces, e.g. MOVE_NOW becomes MOVE NOW.
     */
    private fun String.commandDisplayName(): String =
        when (this) {
            "ON_ME" -> "REQUEST TO ME"
            else -> replace('_', ' ')
        }
}
