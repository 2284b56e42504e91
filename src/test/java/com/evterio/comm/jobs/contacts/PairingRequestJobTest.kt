package com.evterio.comm.jobs.contacts

import com.evterio.comm.app.AppStartRunner
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str

/**
 * Pairing by callsign and by short code, through the app started from its manifest against the
 * backend stand-in: the chat list's add-contact button opens the People screen's add section,
 * where a username or a pairing code is typed, looked up and confirmed; the requests are read in
 * the other person's rows at the stand-in.
 */
@RunWith(AppStartRunner::class)
class PairingRequestJobTest : ContactsJob() {
    @Test
    fun j38_pairingIsRequestedByCallsignAndByShortCode() {
        val cara = Person(backend, "CARA38", "Cara Callsign")
        val dan = Person(backend, "DAN38", "Dan Code")
        val app = SignedInApp(backend, "ANN38", "Ann Asks")
        app.tap("Add contact")

        app.probe.type("Username or pairing code", "cara38")
        app.tap("FIND USER")
        app.see("Connect with this person?")
        app.see("Cara Callsign")
        app.tap("SEND REQUEST")
        app.see("Request sent")
        assertFalse("Connect with this person?" in app.probe.labels())
        assertEquals("pending", backend.request(app.userId, cara.id)?.str("status"))

        // A code typed short is refused before anything is looked up.
        app.probe.type("Username or pairing code", "ABC")
        app.tap("USE CODE")
        app.see("Check the code and try again.")
        assertFalse("Connect with this person?" in app.probe.labels())

        // Dan's phone makes a short code and Dan reads it out.
        val code = (dan.rpc("create_short_pairing_code_v2") as JsonObject).str("code")!!
        app.probe.type("Username or pairing code", code.lowercase().replace("-", " "))
        app.tap("USE CODE")
        app.see("DAN38")
        app.tap("SEND REQUEST")
        app.await("the code request") { backend.request(app.userId, dan.id) != null }
        app.await("the confirmation closed") { "Connect with this person?" !in app.probe.labels() }
        assertEquals("pending", backend.request(app.userId, dan.id)?.str("status"))
        // Each code pairs once.
        assertEquals("true", backend.db.first("pairing_codes") { it.str("code") == code }?.str("used"))
        app.close()
    }
}
