/*
 * Turns a cross-app event into an explicit Intent for the Nav activity and reports the outcome as
 * a NavOpenResult. Planning comes first, so an event the planner rejects yields InvalidEvent
 * before any intent is built. The intent must resolve before launch, and an exception thrown by
 * startActivity is also mapped to NavUnavailable.
 */
package com.evterio.comm.core.crossapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent

private const val NAV_REQUIRED_MESSAGE: String = "AnonIncog Nav is required to open this alert."

private const val NAV_OPEN_ACTIVITY: String = "com.evterio.vectornav.commsbridge.NavCrossAppOpenActivity"

private const val EXTRA_SCHEMA_VERSION: String = "cross_app_schema_version"

/** Single Comm->Nav dispatch point; every alert uses the same external activity. */
internal class NavCrossAppRouter(private val context: Context) {
    fun open(event: CrossAppEvent): NavOpenResult {
        val request = NavRoutePlanner.plan(event) ?: return NavOpenResult.InvalidEvent("This Nav alert can no longer be resolved to its source event.")
        val intent = Intent().apply {
            component = ComponentName(request.packageName, request.className)
            putExtra(EXTRA_SCHEMA_VERSION, NavCommandContract.SCHEMA_VERSION)
            // The planner's schema key is dropped so that its string "1" does not replace the
            // integer version put on the line above.
            request.extras.filterKeys { it != EXTRA_SCHEMA_VERSION }.forEach { (key, value) -> putExtra(key, value) }
            // NEW_TASK is needed because the context may not be an activity; CLEAR_TOP reuses a
            // running instance instead of stacking another.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        if (intent.resolveActivity(context.packageManager) == null) return NavOpenResult.NavUnavailable()
        return runCatching {
            context.startActivity(intent)
            NavOpenResult.Opened
        }.getOrElse { NavOpenResult.NavUnavailable() }
    }
}
