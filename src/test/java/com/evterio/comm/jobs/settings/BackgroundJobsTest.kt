package com.evterio.comm.jobs.settings

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.core.continuity.CommsContinuityService
import com.evterio.comm.domain.model.RealtimeState
import com.evterio.comm.jobs.StandInServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.backend.str

/**
 * The background jobs that follow the activity (the realtime connection
 * and its stop and recovery, presence on stop, crash capture, the diagnostics upload,
 * the continuity service), in the app started from its manifest against the backend stand-in
 * with a signed-in, unlocked account.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundJobsTest {
    private val backend get() = server.backend

    @Test
    fun realtimePresenceCrashCaptureAndDiagnosticsFollowTheActivity() {
        val app = SettingsApp(backend, "background.tester@mail.example", registered = true)
        val realtime = app.application.realtime
        app.waitFor("realtime connected") { realtime.state.value == RealtimeState.Connected }

        // An uncaught exception on some thread is recorded by the application's handler.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("sync-worker"), IllegalStateException("stand-in failure"))
        assertTrue(app.application.diagnostics.entries.value.any { "uncaught:" in it })

        // Leaving the app: presence goes offline, and the socket closes after the grace period.
        val presenceCalls = backend.requests.count { "rpc/set_my_presence_v1 -> 200" in it }
        app.controller.pause().stop()
        app.waitFor("presence offline") { backend.requests.count { "rpc/set_my_presence_v1 -> 200" in it } > presenceCalls }
        assertEquals("false", backend.db.first("presence") { it.str("user_id") == app.userId }?.str("online"))
        val stoppedBy = System.currentTimeMillis() + 20_000
        while (realtime.state.value != RealtimeState.Disconnected && System.currentTimeMillis() < stoppedBy) { app.frames(); Thread.sleep(200) }
        assertEquals(RealtimeState.Disconnected, realtime.state.value)

        // Coming back: the crash and the version heartbeat are uploaded, realtime recovers.
        app.controller.start().resume()
        app.waitFor("diagnostics uploaded") {
            val rows = backend.db.select("comms_runtime_diagnostics") { it.str("user_id") == app.userId }
            rows.any { it.str("category") == "uncaught" } && rows.any { it.str("category") == "runtime_heartbeat" }
        }
        val crash = backend.db.first("comms_runtime_diagnostics") { it.str("user_id") == app.userId && it.str("category") == "uncaught" }!!
        assertEquals("195", crash.str("version_code"))
        assertTrue(crash.str("detail").orEmpty().contains("uncaught:"))
        // (A connect that the app deferred while it was in the background comes back with the
        // reconnect backoff.)
        app.waitFor("realtime recovered", seconds = 90) { realtime.state.value == RealtimeState.Connected }

        // The continuity service, started as the app starts it, retires the realtime delivery capability.
        CommsContinuityService.start(app.application)
        val intent = shadowOf(app.application).nextStartedService
        assertEquals(CommsContinuityService::class.java.name, intent.component?.className)
        val service = Robolectric.buildService(CommsContinuityService::class.java, intent).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        app.waitFor("capability retired") {
            backend.db.first("comms_delivery_capabilities") { it.str("user_id") == app.userId && it.str("delivery_method") == "realtime_fgs" }
                ?.str("enabled") == "false"
        }
        app.close()
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
    }
}
