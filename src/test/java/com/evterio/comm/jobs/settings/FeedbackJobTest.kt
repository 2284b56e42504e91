package com.evterio.comm.jobs.settings

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.jobs.StandInServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import standin.backend.str

/**
 * Feedback typed on Settings → FEEDBACK and sent with sanitized diagnostics; a blank
 * message is not sent.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedbackJobTest {
    @Test
    fun feedbackIsSentWithSanitizedDiagnosticsAndABlankOneIsNot() {
        val backend = server.backend
        val app = SettingsApp(backend, "feedback.tester@mail.example")
        app.tap("Settings")
        app.waitFor("the hub") { "SETTINGS" in app.labels() }
        app.tap("FEEDBACK")
        app.waitFor("the feedback screen") { "Message" in app.labels() && "SEND FEEDBACK" in app.labels() }

        // Only spaces typed: nothing goes out.
        app.type("Message", "   ")
        app.tap("SEND FEEDBACK")
        // Only one round of frames runs before the absence checks, unlike the waitFor used for the
        // sent case.
        app.frames()
        assertNull(backend.db.first("anonincog_nav_feedback") { it.str("user_id") == app.userId })
        assertTrue("Feedback sent" !in app.labels())

        app.type("Message", "The map button is hard to find.")
        app.toggle("Include sanitized diagnostics", before = true)
        app.tap("SEND FEEDBACK")
        app.waitFor("feedback sent") { "Feedback sent" in app.labels() }
        // Looked up by user id, so this finds the row written by the second send.
        val row = backend.db.first("anonincog_nav_feedback") { it.str("user_id") == app.userId }!!
        assertEquals("The map button is hard to find.", row.str("message"))
        assertEquals("Comms 0.9.53", row.str("app_version"))
        // These checks search the whole row as text, so they pass whichever column holds the
        // diagnostics.
        assertTrue(row.toString(), "sanitized_events" in row.toString())
        assertTrue(row.toString(), "\"backend_connected\":true" in row.toString())
        app.close()
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
    }
}
