package com.evterio.comm.jobs.contacts

import com.evterio.comm.app.AppStartRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str

/**
 * J37 (show my pairing QR and short code), through the app started from its manifest against the
 * backend stand-in: from the chat list's add-contact button to the People screen's My Identity,
 * where SHOW QR and the code button ask for the app PIN before the QR and the code show.
 */
@RunWith(AppStartRunner::class)
class PairingQrJobTest : ContactsJob() {
    @Test
    fun j37_myPairingQrAndShortCodeAreShownAfterThePin() {
        val app = SignedInApp(backend, "ANN37", "Ann Shows")
        app.tap("Add contact")
        app.tap("My Identity")
        app.see("Ready to pair")

        reveal(app, "SHOW QR")
        // A wrong PIN keeps the QR hidden.
        app.probe.typeInDialog("135799")
        app.tapLast("Unlock")
        app.see("Incorrect PIN.")
        assertFalse("My pairing QR" in app.probe.labels())
        app.probe.typeInDialog(SignedInApp.PIN)
        app.tapLast("Unlock")
        app.see("My pairing QR")
        app.see("HIDE")

        reveal(app, "TRY AGAIN")
        app.probe.typeInDialog(SignedInApp.PIN)
        app.tapLast("Unlock")
        app.await("the short code") { app.probe.labels().any { Regex("^[A-Z2-9]{4}-[A-Z2-9]{4}$").matches(it) } }
        val code = app.probe.labels().first { Regex("^[A-Z2-9]{4}-[A-Z2-9]{4}$").matches(it) }
        assertEquals(app.userId, backend.db.first("pairing_codes") { it.str("code") == code }?.str("user_id"))
        app.close()
    }

    /**
     * Taps [button] until its PIN prompt shows, as a user taps again: the screen hides the prompt
     * whenever the backend's readiness changes, which it does while the screen reconnects on opening.
     */
    private fun reveal(app: SignedInApp, button: String) {
        repeat(6) {
            app.tap(button)
            val until = System.currentTimeMillis() + 5_000
            app.await("the PIN prompt") { "Enter your PIN" in app.probe.labels() || System.currentTimeMillis() > until }
            if ("Enter your PIN" in app.probe.labels()) return
        }
        throw AssertionError("no PIN prompt for $button: ${app.probe.labels()}")
    }
}
