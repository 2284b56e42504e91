/*
 * Turns `FLAG_SECURE` on or off for an activity's window, which keeps its content out of
 * screenshots and non-secure displays while set.
 */
package com.evterio.comm.core.security

import android.app.Activity
import android.view.WindowManager
import javax.inject.Inject

/** Applies Android's FLAG_SECURE for sensitive encrypted screens. */
class ScreenshotProtectionController @Inject constructor() {
    fun setProtected(activity: Activity, enabled: Boolean) {
        val window = activity.window
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
