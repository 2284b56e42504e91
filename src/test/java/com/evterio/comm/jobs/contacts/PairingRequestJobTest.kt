package com.evterio.comm.jobs.contacts

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.people.PeopleViewModel
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str

/**
 * J38 (pair by callsign and by short code), through the app started from its manifest against the
 * backend stand-in: the people view model of the add-contact flow; the requests are read in the
 * other person's rows at the stand-in.
 */
@RunWith(AppStartRunner::class)
class PairingRequestJobTest : ContactsJob() {
    @Test
    fun j38_pairingIsRequestedByCallsignAndByShortCode() {
        val cara = Person(backend, "CARA38", "Cara Callsign")
        val dan = Person(backend, "DAN38", "Dan Code")
        val app = SignedInApp(backend, "ANN38", "Ann Asks")
        val people = app.viewModel<PeopleViewModel>()

        people.searchCallsign("cara38")
        app.await("Cara found") { people.confirmation.value != null }
        assertEquals("Cara Callsign", people.confirmation.value!!.person.displayName)
        people.confirmPairing()
        app.await("the callsign request") { backend.request(app.userId, cara.id) != null }
        app.await("the confirmation closed") { people.confirmation.value == null }
        assertEquals("pending", backend.request(app.userId, cara.id)?.str("status"))

        // A code typed short is refused before anything is looked up.
        people.searchCode("ABC")
        assertEquals("Check the code and try again.", people.message.value)
        assertNull(people.confirmation.value)

        // Dan's phone makes a short code and Dan reads it out.
        val code = (dan.rpc("create_short_pairing_code_v2") as JsonObject).str("code")!!
        people.searchCode(code.lowercase().replace("-", " "))
        app.await("Dan found") { people.confirmation.value?.person?.callsign == "DAN38" }
        people.confirmPairing()
        app.await("the code request") { backend.request(app.userId, dan.id) != null }
        app.await("the confirmation closed") { people.confirmation.value == null }
        assertEquals("pending", backend.request(app.userId, dan.id)?.str("status"))
        // Each code pairs once.
        assertEquals("true", backend.db.first("pairing_codes") { it.str("code") == code }?.str("used"))
        app.close()
    }
}
