package com.evterio.comm.jobs.contacts

import com.evterio.comm.app.AppStartRunner
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str

/**
 * Accepting, rejecting and blocking pairing requests, through the app started from its manifest
 * against the backend stand-in: from the chat list's add-contact button to the People screen's
 * request cards (oldest first), answered by ACCEPT, REJECT and BLOCK; each requester sees the
 * answer in their own rows and in what the backend answers them next.
 */
@RunWith(AppStartRunner::class)
class PairingAnswerJobTest : ContactsJob() {
    @Test
    fun j39_requestsAreAcceptedRejectedAndBlockedAndTheRequesterSeesIt() {
        val eve = Person(backend, "EVE39", "Eve Accepted")
        val fay = Person(backend, "FAY39", "Fay Rejected")
        val gus = Person(backend, "GUS39", "Gus Blocked")
        val app = SignedInApp(backend, "ANN39", "Ann Answers")
        listOf(eve, fay, gus).forEach {
            assertNotNull((it.rpc("request_pairing_by_callsign_v2", "p_callsign" to app.callsign) as JsonObject).str("request_id"))
            Thread.sleep(20)
        }
        app.tap("Add contact")
        app.see("CONTACT REQUESTS (3)")
        // Each card names its sender as their request does: name and callsign.
        listOf("Eve Accepted · EVE39", "Fay Rejected · FAY39", "Gus Blocked · GUS39").forEach(app::see)

        // Eve's card comes first: accepting opens the chat with her.
        app.tap("ACCEPT")
        app.await("the chat with Eve") { "End-to-end encrypted" in app.probe.labels() }
        assertEquals("accepted", backend.request(eve.id, app.userId)?.str("status"))
        // Eve sees Ann as a trusted contact.
        assertEquals("trusted", backend.hub(eve.id, app.userId)?.str("trust_status"))
        app.tap("Back")
        app.see("CONTACT REQUESTS (2)")
        app.scrollDown()
        app.see("Eve Accepted")
        assertFalse("Eve Accepted · EVE39" in app.probe.labels())

        app.tap("REJECT")
        app.see("Pairing request rejected")
        app.await("Fay's answered card gone") { "Fay Rejected · FAY39" !in app.probe.labels() }
        assertEquals("rejected", backend.request(fay.id, app.userId)?.str("status"))
        // Fay may ask again.
        assertNotNull((fay.rpc("request_pairing_by_callsign_v2", "p_callsign" to app.callsign) as JsonObject).str("request_id"))

        app.tap("BLOCK")
        app.see("Requester blocked")
        assertEquals("rejected", backend.request(gus.id, app.userId)?.str("status"))
        // Gus cannot ask again.
        assertEquals("blocked", (gus.rpc("request_pairing_by_callsign_v2", "p_callsign" to app.callsign) as JsonObject).str("status"))

        // Answered requests leave no card to answer again; Fay's new request has one, with her name.
        app.await("Fay's new card alone") { app.probe.labels().filter { it.endsWith("39") && " · " in it } == listOf("Fay Rejected · FAY39") }
        assertEquals("accepted", backend.request(eve.id, app.userId)?.str("status"))
        app.close()
    }
}
