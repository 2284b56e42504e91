/*
 * Immutable view of push setup flags and the latest push activity timestamps, with one derived
 * readiness flag.
 */
package com.evterio.comm.core.push

data class PushRuntimeSnapshot(
    val firebaseClientReady: Boolean = false,
    val tokenRegistered: Boolean = false,
    val registrationState: FirebaseRegistrationState = FirebaseRegistrationState.PENDING,
    val backendReady: Boolean = false,
    val lastWakeAt: Long? = null,
    val lastSyncAt: Long? = null,
    val lastNotificationPostedAt: Long? = null,
    val lastEventPrefix: String? = null,
    val lastTransport: String? = null
) {
    /**
     * True only when all three booleans hold; registrationState and the timestamps are not
     * considered.
     */
    val closedAppPushReady: Boolean
        get() = firebaseClientReady && tokenRegistered && backendReady
}
