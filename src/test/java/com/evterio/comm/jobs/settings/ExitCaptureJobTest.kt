package com.evterio.comm.jobs.settings

import com.evterio.comm.jobs.StandInServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import standin.backend.str

/**
 * Exit capture: the app started after its previous process crashed (the system's exit record
 * set before the application is created, see [PreviousCrashRunner]) records that exit once in its
 * diagnostics (SafeDiagnostics) and, signed in, uploads it with the diagnostics upload when it
 * next comes to the foreground.
 */
@RunWith(PreviousCrashRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExitCaptureJobTest {
    private val backend get() = server.backend

    @Test
    fun thePreviousProcessCrashIsRecordedAndUploaded() {
        val app = SettingsApp(backend, "exit.tester@mail.example")
        val exits = app.application.diagnostics.entries.value.filter { "| previous_exit |" in it }
        assertEquals(exits.toString(), 1, exits.size)
        assertTrue(exits.single(), "reason=CRASH" in exits.single() && "description=crash" in exits.single())
        assertEquals(PreviousCrash.timestamp, app.application.getSharedPreferences("anonincog_exit_history_v1", 0).getLong("last_exit_timestamp", 0))

        // Away and back, signed in: the exit goes to the server's diagnostics.
        app.controller.pause().stop()
        app.controller.start().resume()
        app.waitFor("previous crash uploaded") {
            backend.db.first("comms_runtime_diagnostics") { it.str("user_id") == app.userId && it.str("category") == "previous_crash" } != null
        }
        val row = backend.db.first("comms_runtime_diagnostics") { it.str("user_id") == app.userId && it.str("category") == "previous_crash" }!!
        assertTrue(row.str("detail").orEmpty(), "reason=CRASH" in row.str("detail").orEmpty())
        app.close()
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
    }
}
