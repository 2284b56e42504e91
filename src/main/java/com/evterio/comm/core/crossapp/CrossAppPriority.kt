/*
 * Serializable priority levels; the notification policy passes an event's value through unchanged.
 */
package com.evterio.comm.core.crossapp

import kotlinx.serialization.Serializable

@Serializable
enum class CrossAppPriority {
    CRITICAL,
    HIGH,
    NORMAL,
    LOW,
}
