package com.evterio.comm.jobs.contacts

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.people.PhoneContactsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.backend.str

/**
 * J40 (find and invite phone contacts), through the app started from its manifest against the
 * backend stand-in: the phone-contacts view model the `phoneContacts` destination gets, reading
 * the phone's address book through Robolectric's contacts provider.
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
        shadowOf(app.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        val phone = app.viewModel<PhoneContactsViewModel>()

        phone.refresh()
        app.await("the matched phone book") { !phone.loading.value && phone.contacts.value.any { it.anonProfile != null } }
        assertEquals(3, phone.contacts.value.size)
        val ivyRow = phone.contacts.value.single { it.name == "Ivy Phone" }
        assertEquals(ivy.id, ivyRow.anonProfile?.userId)
        assertNull(phone.contacts.value.single { it.name == "Jon Not Here" }.anonProfile)

        // A number without its country code cannot be matched.
        phone.pair(phone.contacts.value.single { it.name == "Local Only" })
        assertEquals("This number needs a +country code before it can be matched.", phone.message.value)

        phone.pair(ivyRow)
        app.await("the request to Ivy") { backend.request(app.userId, ivy.id) != null }
        app.await("the notice") { phone.message.value == "Pairing request sent" }

        phone.invite(phone.contacts.value.single { it.name == "Jon Not Here" })
        app.await("the SMS invite") { phone.smsInvite.value != null }
        val invite = phone.smsInvite.value!!
        assertEquals("+44 20 7946 0202", invite.phone)
        assertEquals(app.userId, backend.db.first("pairing_codes") { it.str("code") == invite.code }?.str("user_id"))
        app.close()
    }
}
