package com.evterio.comm.jobs.contacts

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.feature.people.PeopleViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str

/**
 * J35 (view and manage contacts), through the app started from its manifest against the backend
 * stand-in: the people view model the app's component makes, as the People and contact screens
 * get it; the effects are read back in the stand-in's rows.
 */
@RunWith(AppStartRunner::class)
class ContactsJobTest : ContactsJob() {
    @Test
    fun j35_contactsAreListedRenamedFlaggedBlockedAndRemoved() {
        val bea = Person(backend, "BEA35", "Bea Contact")
        val app = SignedInApp(backend, "ANN35", "Ann Owner")
        backend.trustEachOther(app.userId, bea.id)
        val people = app.viewModel<PeopleViewModel>()
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch { people.contacts.collect {} }
        people.retry()
        app.await("Bea in the contact list") { people.contacts.value.any { it.remoteUserId == bea.id } }
        fun bea() = people.contacts.value.single { it.remoteUserId == bea.id }
        assertEquals(TrustStatus.Trusted, bea().trustStatus)
        assertEquals("Bea Contact", bea().displayName)

        bea.rpc("update_my_anonincog_about_v1", "p_about" to "Out climbing")
        people.refreshAbout(bea())
        app.await("Bea's about line") { people.contactAbout.value[bea.id] == "Out climbing" }

        // A private name longer than 80 characters is refused before anything is sent.
        // (Every notice is kept: a later sync notice may replace it before the looper is checked.)
        val notices = mutableListOf<String?>()
        scope.launch { people.message.collect { notices += it } }
        people.renameContact(bea().id, "B".repeat(81))
        app.await("the refusal") { "Contact name must be 80 characters or fewer" in notices }
        assertNull(backend.hub(app.userId, bea.id)?.str("nickname"))

        people.renameContact(bea().id, "  Bee ")
        app.await("the notice") { "Private contact name updated" in notices }
        assertEquals("Bee", backend.hub(app.userId, bea.id)?.str("nickname"))
        app.await("the local nickname") { bea().privateNickname == "Bee" }

        people.toggleFavorite(bea())
        app.await("the favourite") { bea().isFavorite }
        assertEquals(true, (backend.hub(app.userId, bea.id)!!["is_favorite"] as JsonPrimitive).boolean)

        people.toggleIce(bea())
        app.await("the emergency contact") { bea().isIce }
        assertEquals(true, (backend.hub(app.userId, bea.id)!!["is_ice"] as JsonPrimitive).boolean)

        people.trust(bea().id, TrustStatus.Blocked)
        app.await("the block") { bea().trustStatus == TrustStatus.Blocked }
        assertEquals("blocked", backend.hub(app.userId, bea.id)?.str("trust_status"))
        // A blocked contact is no emergency contact.
        app.await("the emergency flag cleared") { !bea().isIce }
        assertEquals(false, (backend.hub(app.userId, bea.id)!!["is_ice"] as JsonPrimitive).boolean)

        people.trust(bea().id, TrustStatus.Trusted)
        app.await("the renewed trust") { bea().trustStatus == TrustStatus.Trusted }

        people.remove(bea().id)
        app.await("the removal") { people.contacts.value.none { it.remoteUserId == bea.id } }
        assertNull(backend.hub(app.userId, bea.id))
        // Bea's own list still holds Ann: removing is one-sided.
        assertEquals("trusted", backend.hub(bea.id, app.userId)?.str("trust_status"))
        scope.cancel()
        app.close()
    }
}
