package com.evterio.comm.core.callwake

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide foreground flag: the app counts as foreground while at least one of its activities
 * is started. Push handling, call ringing, realtime and runtime refresh read it from any thread,
 * so the count is atomic. InRangeApplication registers it once in onCreate; until then the app
 * reads as background.
 */
object AppForegroundTracker {
    private val registered = AtomicBoolean(false)
    private val startedActivities = AtomicInteger(0)

    fun register(application: Application) {
        // A second call would count every activity twice.
        if (!registered.compareAndSet(false, true)) return
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities.incrementAndGet()
            }

            // Never below zero, in case a stop arrives for an activity started before register.
            override fun onActivityStopped(activity: Activity) {
                startedActivities.updateAndGet { (it - 1).coerceAtLeast(0) }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

            override fun onActivityResumed(activity: Activity) = Unit

            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    fun isForeground(): Boolean = startedActivities.get() > 0
}
