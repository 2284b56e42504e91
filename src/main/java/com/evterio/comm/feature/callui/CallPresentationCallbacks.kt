/*
 * Works as activity lifecycle callbacks, where both the pre-create and create hooks run one
 * redirect routine that acts only on the library's CommsCallActivity. It reads the peer extras,
 * removes them and marks the intent as redirected before deciding, so a second pass on the same
 * intent returns at once. With a peer it starts UnifiedCallActivity's outgoing intent, and either
 * way the library activity finishes.
 */
package com.evterio.comm.feature.callui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.evterio.comm.calls.ui.CommsCallActivity

/**
 * Intercepta la `CommsCallActivity` de la lib antes de que se cree y la
 * reemplaza por la nuestra, pasándole el peer de los extras. Sin peer, solo
 * la cierra.
 */
internal object CallPresentationCallbacks : Application.ActivityLifecycleCallbacks {

    private const val EXTRA_PEER_USER_ID = "calls_v2_peer_user_id"
    private const val EXTRA_PEER_NAME = "calls_v2_peer_name"
    private const val EXTRA_REDIRECTED = "callui.redirected"

    /**
     * onActivityPreCreated is only called on API 29 and above, and the onActivityCreated hook
     * below covers older devices.
     */
    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
        redirect(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        redirect(activity)
    }

    private fun redirect(activity: Activity) {
        if (activity !is CommsCallActivity) return
        if (activity.intent.getBooleanExtra(EXTRA_REDIRECTED, false)) return

        val peerUserId = activity.intent.getStringExtra(EXTRA_PEER_USER_ID).orEmpty()
        val peerName = activity.intent.getStringExtra(EXTRA_PEER_NAME).orEmpty()
        activity.intent.removeExtra(EXTRA_PEER_USER_ID)
        activity.intent.removeExtra(EXTRA_PEER_NAME)
        activity.intent.putExtra(EXTRA_REDIRECTED, true)

        // For example, a missing peer id extra becomes "" through orEmpty and ends here, with no
        // call screen started.
        if (peerUserId.isBlank()) {
            activity.finish()
            return
        }
        activity.startActivity(
            UnifiedCallActivity.createOutgoingIntent(activity, peerUserId, peerName),
        )
        activity.finish()
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
