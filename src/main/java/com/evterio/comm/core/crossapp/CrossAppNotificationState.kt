/*
 * Serializable lifecycle states a cross-app notification can be in.
 */
package com.evterio.comm.core.crossapp

import kotlinx.serialization.Serializable

@Serializable
enum class CrossAppNotificationState {
    PENDING,
    SHOWN,
    DISMISSED,
    CLEARED,
}
