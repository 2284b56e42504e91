package com.evterio.comm.jobs.contacts

import com.evterio.comm.app.AppStartRunner
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str

/**
 * Viewing and managing contacts, through the app started from its manifest against the backend
 * stand-in: from the chat list's add-contact button to the People list, a contact's action sheet
 * and DETAILS, where MORE renames, flags, blocks and removes; each step is read on the contact's
 * card and in the stand-in's rows.
 */
@RunWith(AppStartRunner::class)
class ContactsJobTest : ContactsJob() {
    @Test
    fun j35_contactsAreListedRenamedFlaggedBlockedAndRemoved() {
        val bea = Person(backend, "BEA35", "Bea Contact")
        bea.rpc("update_my_anonincog_about_v1", "p_about" to "Out climbing")
        val app = SignedInApp(backend, "ANN35", "Ann Owner")
        backend.trustEachOther(app.userId, bea.id)
        app.tap("Add contact")
        app.tap("Bea Contact")
        app.tap("DETAILS")
        app.see("Out climbing")
        app.see("TRUSTED")

        // A blank private name cannot be saved.
        app.tap("MORE")
        app.tap("RENAME")
        app.probe.type("Name", "   ")
        assertFalse(app.probe.enabled("SAVE"))
        app.tap("CANCEL")
        assertNull(backend.hub(app.userId, bea.id)?.str("nickname"))

        app.tap("MORE")
        app.tap("RENAME")
        app.probe.type("Name", "  Bee ")
        app.tap("SAVE")
        app.see("Private contact name updated")
        app.see("Bee")
        assertEquals("Bee", backend.hub(app.userId, bea.id)?.str("nickname"))

        app.tap("MORE")
        app.tap("FAVORITE")
        app.see("★ · TRUSTED")
        app.tap("MORE")
        app.tap("MAKE ICE")
        app.see("★ · ICE · TRUSTED")
        assertEquals(true, (backend.hub(app.userId, bea.id)!!["is_favorite"] as JsonPrimitive).boolean)

        app.tap("MORE")
        app.tap("BLOCK")
        // A blocked contact is no emergency contact, and gets no chat.
        app.see("★ · BLOCKED")
        assertEquals("blocked", backend.hub(app.userId, bea.id)?.str("trust_status"))
        assertEquals(false, (backend.hub(app.userId, bea.id)!!["is_ice"] as JsonPrimitive).boolean)
        assertFalse("CHAT" in app.probe.labels())
        app.tap("MORE")
        app.tap("UNBLOCK")
        app.see("★ · TRUSTED")

        app.tap("MORE")
        app.tap("REMOVE")
        app.tapLast("REMOVE")
        app.see("No contacts yet")
        assertNull(backend.hub(app.userId, bea.id))
        // Bea's own list still holds Ann: removing is one-sided.
        assertEquals("trusted", backend.hub(bea.id, app.userId)?.str("trust_status"))
        app.close()
    }
}
