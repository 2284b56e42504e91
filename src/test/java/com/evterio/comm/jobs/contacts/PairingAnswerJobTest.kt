package com.evterio.comm.jobs.contacts

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.domain.model.PairingDirection
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.feature.people.PeopleViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str

/**
 * J39 (accept, reject and block pairing requests), through the app started from its manifest
 * against the backend stand-in: the people view model of the People list's request items; each
 * requester sees the answer in their own rows and in what the backend answers them next.
 */
@RunWith(AppStartRunner::class)
class PairingAnswerJobTest : ContactsJob() {
    @Test
    fun j39_requestsAreAcceptedRejectedAndBlockedAndTheRequesterSeesIt() {
        val eve = Person(backend, "EVE39", "Eve Accepted")
        val fay = Person(backend, "FAY39", "Fay Rejected")
        val gus = Person(backend, "GUS39", "Gus Blocked")
        val app = SignedInApp(backend, "ANN39", "Ann Answers")
        listOf(eve, fay, gus).forEach { assertNotNull((it.rpc("request_pairing_by_callsign_v2", "p_callsign" to app.callsign) as JsonObject).str("request_id")) }
        val people = app.viewModel<PeopleViewModel>()
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch { people.requests.collect {} }
        scope.launch { people.contacts.collect {} }
        people.retry()
        app.await("three incoming requests") {
            people.requests.value.count { it.direction == PairingDirection.Incoming && it.status == TrustStatus.Pending } == 3
        }
        fun requestOf(person: Person) = people.requests.value.first { it.remoteUserId == person.id }

        people.accept(requestOf(eve).id)
        app.await("the chat with Eve") { people.openedChannel.value != null }
        assertEquals("accepted", backend.request(eve.id, app.userId)?.str("status"))
        app.await("Eve trusted") { people.contacts.value.any { it.remoteUserId == eve.id && it.trustStatus == TrustStatus.Trusted } }
        // Eve sees Ann as a trusted contact.
        assertEquals("trusted", backend.hub(eve.id, app.userId)?.str("trust_status"))
        // An answered request cannot be answered again.
        val eveRequest = requestOf(eve).id
        people.message.value = null
        people.reject(eveRequest, block = false)
        app.await("the refusal") { people.message.value != null }
        assertTrue(people.message.value != "Pairing request rejected")
        assertEquals("accepted", backend.request(eve.id, app.userId)?.str("status"))

        people.reject(requestOf(fay).id, block = false)
        app.await("Fay rejected") { people.message.value == "Pairing request rejected" }
        assertEquals("rejected", backend.request(fay.id, app.userId)?.str("status"))
        // Fay may ask again.
        assertNotNull((fay.rpc("request_pairing_by_callsign_v2", "p_callsign" to app.callsign) as JsonObject).str("request_id"))

        people.reject(requestOf(gus).id, block = true)
        app.await("Gus blocked") { people.message.value == "Requester blocked" }
        assertEquals("rejected", backend.request(gus.id, app.userId)?.str("status"))
        // Gus cannot ask again.
        assertEquals("blocked", (gus.rpc("request_pairing_by_callsign_v2", "p_callsign" to app.callsign) as JsonObject).str("status"))
        scope.cancel()
        app.close()
    }
}
