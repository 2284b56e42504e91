/*
 * Reports screenshots of the chat screen to the caller's lambda while this composable stays in
 * composition. A DisposableEffect keyed on context, the disabled flag and the lambda registers a
 * screen capture callback on the hosting Activity and unregisters it on dispose, so a change to
 * any key re-registers. If the API level is too low, no Activity is found, or disabled is true,
 * nothing is registered.
 */
package com.evterio.comm.feature.chat

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

@Composable
fun ChatScreenshotObserver(
    disabled: Boolean,
    onScreenshot: () -> Unit
) {
    val context = LocalContext.current

    DisposableEffect(context, disabled, onScreenshot) {
        val activity = context.findActivity()
        // Screen capture callbacks exist only from API 34 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || activity == null || disabled) {
            return@DisposableEffect onDispose {}
        }

        val callback = Activity.ScreenCaptureCallback {
            onScreenshot()
        }
        activity.registerScreenCaptureCallback(
            ContextCompat.getMainExecutor(context),
            callback
        )

        onDispose {
            activity.unregisterScreenCaptureCallback(callback)
        }
    }
}

/**
 * Walks down the ContextWrapper chain until it reaches an Activity, and returns null at the first
 * context that is not a wrapper, such as an application context.
 */
private fun Context.findActivity(): Activity? {
    var current: Context = this
    while (current !is Activity) {
        if (current !is ContextWrapper) return null
        current = current.baseContext
    }
    return current
}
