/*
 * Notification privacy levels, each carrying a label string for display.
 */
package com.evterio.comm.domain.model

enum class NotificationPrivacy(val label: String) {
    Full("Show notification content"),
    SenderOnly("Sender only"),
    Generic("Generic New message"),
}
