package com.evterio.comm.app

import androidx.lifecycle.Lifecycle
import com.evterio.comm.feature.communities.ScreenProbe
import com.evterio.comm.jobs.StandInServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The start Android would make: the manifest's InRangeApplication builds the Hilt component and
 * injects itself, then MainActivity is launched, injected from the same component, and composes
 * the navigation host. No @Config(application = ...), so the manifest's application class is the
 * one under test. The app is pointed at the backend stand-in (`comm.endpoint`); with no stored
 * session the account state resolves to signed out, so the host moves from "session" (restoring)
 * to "account".
 */
@RunWith(AppStartRunner::class)
class AppStartTest {
    @Test
    fun theManifestApplicationBuildsTheComponentAndMainActivityStarts() {
        val application = RuntimeEnvironment.getApplication()
        assertTrue("application is ${application.javaClass.name}", application is InRangeApplication)
        application as InRangeApplication
        // Set by Hilt_InRangeApplication.onCreate through the component's members injection.
        assertTrue(application.workManagerConfiguration.workerFactory === application.workerFactory)

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        // Members injection from the activity component shares the application's singletons.
        assertTrue(activity.diagnostics === application.diagnostics)
        assertTrue(activity.realtime === application.realtime)

        val probe = ScreenProbe(activity)
        probe.frames { "ANONINCOG ACCOUNT" in probe.labels() }
        val labels = probe.labels()
        println("AppStartTest: first screen shows $labels")
        assertTrue("screen shows $labels", "SIGN IN" in labels && "CREATE" in labels)
        controller.pause().stop().destroy()
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
