package com.evterio.comm.app

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as Android starts a process: the manifest's content providers are installed before
 * Application.onCreate. Robolectric can do this but leaves it off and offers no public switch, so
 * this runner turns it on for the test environment before the application is created. The app
 * needs it for androidx.startup's InitializationProvider, which gives multiplatform-settings and
 * supabase-kt their application context; without it the Supabase client cannot be built and the
 * component's injection of InRangeApplication fails.
 */
open class AppStartRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = sandbox.javaClass.getMethod("getTestEnvironment").invoke(sandbox)
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
