package com.evterio.comm.jobs.settings

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import com.evterio.comm.app.AppStartRunner
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivityManager

/**
 * Robolectric as Android starts the app's process after the previous one crashed: the system
 * already holds that process's exit record (ApplicationExitInfo) when InRangeApplication.onCreate
 * asks for it. Robolectric keeps exit records in ShadowActivityManager's process-wide list and
 * clears it only after each test, so the record is put there in the test's sandbox before the
 * application is created. Otherwise as [AppStartRunner].
 */
class PreviousCrashRunner(testClass: Class<*>) : AppStartRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        sandbox.bootstrappedClass<Any>(PreviousCrash::class.java).getMethod("record").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/** The exit record of the app's previous process: a crash a minute ago, in the foreground. */
object PreviousCrash {
    const val PID = 4242
    val timestamp = System.currentTimeMillis() - 60_000

    @JvmStatic
    fun record() {
        val exit = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setProcessName("com.evterio.comm")
            .setPid(PID)
            .setReason(ApplicationExitInfo.REASON_CRASH)
            .setStatus(0)
            .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            .setTimestamp(timestamp)
            .setDescription("crash")
            .build()
        shadowOf(Shadow.newInstanceOf(ActivityManager::class.java)).addApplicationExitInfo(exit)
    }
}
