package com.evterio.comm.jobs.contacts

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.people.PhoneContactsViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.backend.str

/**
 * Finding and inviting phone contacts, through the app started from its manifest against the
 * backend stand-in: from the chat list's add-contact button to the People screen's PHONE, the
 * phone contacts screen reading the phone's address book through Robolectric's contacts provider,
 * where a matched contact is paired and another invited through the share sheet.
 */
@RunWith(AppStartRunner::class)
class PhoneContactsJobTest : ContactsJob() {
    /** The phone's address book: the contacts provider, answering the phone-number rows. */
    class PhoneBook : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER)).apply {
                addRow(arrayOf<Any>(1L, "Ivy Phone", "+44 20 7946 0101"))
                addRow(arrayOf<Any>(2L, "Jon Not Here", "+44 20 7946 0202"))
                addRow(arrayOf<Any>(3L, "Local Only", "020 7946 0303"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun j40_phoneContactsAreMatchedPairedAndInvited() {
        val ivy = Person(backend, "IVY40", "Ivy Discoverable")
        ivy.rpc("update_my_phone_discovery_v1", "p_phone_e164" to "+442079460101", "p_discoverable" to true)
        val app = SignedInApp(backend, "ANN40", "Ann Finds")
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        // Allowed earlier, as on a phone where the user granted reading contacts.
        shadowOf(app.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        app.tap("Add contact")
        app.tap("PHONE")
        app.see("PHONE CONTACTS")
        app.see("AnonIncog · Ivy Discoverable")
        listOf("Ivy Phone", "Jon Not Here", "Local Only").forEach(app::see)
        // Only Ivy is matched: she alone can be paired, the others are invited.
        assertEquals(1, app.probe.labels().count { it == "Pair" })
        assertEquals(2, app.probe.labels().count { it == "Invite" })

        app.tap("Pair")
        app.see("Pairing request sent")
        assertEquals("pending", backend.request(app.userId, ivy.id)?.str("status"))

        // Jon gets the share sheet with a short-lived pairing code of this account.
        app.probe.tap("Invite")
        app.await("the share sheet") { shadowOf(app.application).peekNextStartedActivity() != null }
        val chooser = shadowOf(app.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val code = Regex("code: (\\S+) ").find(text)!!.groupValues[1]
        assertEquals(app.userId, backend.db.first("pairing_codes") { it.str("code") == code }?.str("user_id"))

        // A number without its country code cannot be matched (the screen offers no Pair for it:
        // the view model is asked as the button would).
        val phone = app.viewModel<PhoneContactsViewModel>()
        phone.refresh()
        app.await("the phone book") { !phone.loading.value && phone.contacts.value.size == 3 }
        phone.pair(phone.contacts.value.single { it.name == "Local Only" })
        assertEquals("This number needs a +country code before it can be matched.", phone.message.value)
        app.close()
    }
}
