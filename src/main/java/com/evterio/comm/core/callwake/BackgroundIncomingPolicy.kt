package com.evterio.comm.core.callwake

/**
 * Whether a ringing call notification may take over the screen with its full-screen intent. The
 * system shows a full-screen intent only when the app may post notifications and, from Android 14,
 * holds the full-screen grant; without both the call stays a heads-up notification.
 */
internal object BackgroundIncomingPolicy {
    fun fullScreenPresentationAllowed(
        notificationPermissionGranted: Boolean,
        platformFullScreenGranted: Boolean,
    ): Boolean = notificationPermissionGranted && platformFullScreenGranted
}
